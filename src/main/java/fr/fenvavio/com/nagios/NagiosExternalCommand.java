package fr.fenvavio.com.nagios;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NagiosExternalCommand {
	
	private static final Logger	_log 						= LoggerFactory.getLogger(NagiosExternalCommand.class);
	
	private String _nagiosExternalCommandFile = "";
	
	public NagiosExternalCommand(String filename) {
		this._nagiosExternalCommandFile = filename;
	}
	
	/**
	 * Ecriture dans le fichier external command de la commande
	 * @param command
	 * @return true si tout est ok sinon false
	 */
	private boolean write(String command) {
		boolean retour = false;
		BufferedWriter bw = null;
			
		try {
			bw = new BufferedWriter(new FileWriter(_nagiosExternalCommandFile, true));
			// Un seul retour à la ligne autorisé : celui qui termine la commande
			boolean terminated = command.endsWith("\n");
			String body = terminated ? command.substring(0, command.length() - 1) : command;
			bw.write(body.replace('\r', ' ').replace('\n', ' '));
			if(terminated) bw.write("\n"); else bw.newLine();
			bw.flush();
			_log.info("NEC Success : {}", command);
			retour = true;
		} catch (IOException ioe) {
			_log.error("NEC", ioe);
		} finally {
			if(bw != null) {
				try {
					bw.close();
				} catch (IOException ioe) {
					_log.error("NEC", ioe);
				}
			}
		}
		
		return retour;
	}

	/**
	 * Commande Cloture automatique d'un problème même si service/hote is non fonctionnel 
	 */
	public boolean acknowledge_host_problem(String host_name, String author, String comment)
	{
		return this.acknowledge_host_problem(host_name, 1, 1, 1, author, comment);	
		
	}
	/**
	 * Commande Cloture d'un problème sur un host - ACKNOWLEDGE_HOST_PROBLEM
	 * @param host_name
	 * @param sticky
	 * @param notify 
	 * @param persistent
	 * @param author
	 */
	public boolean acknowledge_host_problem(String host_name, int sticky, int notify, int persistent, String author, String comment)
	{
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] ACKNOWLEDGE_HOST_PROBLEM;");
		command.append(host_name).append(";");
		command.append(sticky).append(";");
		command.append(notify).append(";");
		command.append(persistent).append(";");
		command.append(author).append(";");
		command.append(comment).append("\n");
		
		return this.write(command.toString());
	}
	
	/**
	 * Commande Cloture automatique d'un problème même si service/hote is non fonctionnel 
	 */
	public boolean acknowledge_svc_problem(String host_name, String service_description, String author, String comment)
	{
		return this.acknowledge_svc_problem(host_name, service_description, 1, 1, 1, author, comment);	
		
	}
	/**
	 * Commande Cloture d'un problème sur un service - ACKNOWLEDGE_SVC_PROBLEM
	 * @param host_name
	 * @param sticky
	 * @param notify 
	 * @param persistent
	 * @param author
	 */
	public boolean acknowledge_svc_problem(String host_name, String service_description, int sticky, int notify, int persistent, String author, String comment)
	{
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] ACKNOWLEDGE_SVC_PROBLEM;");
		command.append(host_name).append(";");
		command.append(service_description).append(";");
		command.append(sticky).append(";");
		command.append(notify).append(";");
		command.append(persistent).append(";");
		command.append(author).append(";");
		command.append(comment).append("\n");
		
		return this.write(command.toString());
	}
	
		
	/**
	 * Commande planification d'une maintenance sur un host - SCHEDULE_AND_PROPAGATE_HOST_DOWNTIME
	 * @param host_name
	 * @param start_time en timestamps
	 * @param end_time en timestamps
	 * @param fixed boolean
	 * @param duration en secondes
	 * @param author
	 * @param comment
	 */
	public boolean schedule_and_propagate_host_downtime(String host_name, long start_time, long end_time, long duration, boolean fixed, String author, String comment) {
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] SCHEDULE_AND_PROPAGATE_HOST_DOWNTIME;");
		command.append(host_name).append(";");
		command.append(start_time).append(";");
		command.append(end_time).append(";");
		command.append((fixed) ? 1: 0).append(";");
		command.append(0).append(";");
		command.append(duration).append(";");
		command.append(author).append(";");
		command.append(comment).append("\n");
		
		return this.write(command.toString());
	}
	
	/**
	 * Commande planification d'une maintenance sur un host - SCHEDULE_HOST_DOWNTIME
	 * @param host_name
	 * @param start_time en timestamps
	 * @param end_time en timestamps
	 * @param fixed boolean
	 * @param duration en secondes
	 * @param author
	 * @param comment
	 */
	public boolean schedule_host_downtime(String host_name, long start_time, long end_time, long duration, boolean fixed, String author, String comment) {
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] SCHEDULE_HOST_DOWNTIME;");
		command.append(host_name).append(";");
		command.append(start_time).append(";");
		command.append(end_time).append(";");
		command.append((fixed) ? 1: 0).append(";");
		command.append(0).append(";");
		command.append(duration).append(";");
		command.append(author).append(";");
		command.append(comment).append("\n");
		
		return this.write(command.toString());
	}
	
	/**
	 * Commande planification d'une maintenance sur un service - SCHEDULE_SVC_DOWNTIME
	 * @param host_name
	 * @param start_time en timestamps
	 * @param end_time en timestamps
	 * @param fixed boolean
	 * @param duration en secondes
	 * @param author
	 * @param comment
	 */
	public boolean schedule_svc_downtime(String host_name, String service_description, long start_time, long end_time, long duration, boolean fixed, String author, String comment) {
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] SCHEDULE_SVC_DOWNTIME;");
		command.append(host_name).append(";");
		command.append(service_description).append(";");
		command.append(start_time).append(";");
		command.append(end_time).append(";");
		command.append((fixed) ? 1: 0).append(";");
		command.append(0).append(";");
		command.append(duration).append(";");
		command.append(author).append(";");
		command.append(comment).append("\n");
		
		return this.write(command.toString());
	}
	
	/**
	 * Commande supprimer une planification d'une maintenance sur un host - DEL_HOST_DOWNTIME
	 * @param id
	 */
	public boolean delete_host_downtime(String id) {		
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] DEL_HOST_DOWNTIME;");
		command.append(id).append("\n");
		
		return this.write(command.toString());
	}
	
	/**
	 * Commande supprimer une planification d'une maintenance sur un service - DEL_SVC_DOWNTIME
	 * @param id
	 */
	public boolean delete_svc_downtime(String id) {		
		StringBuffer command = new StringBuffer();
		command.append("[").append(System.currentTimeMillis()/1000L).append("] DEL_SVC_DOWNTIME;");
		command.append(id).append("\n");
		
		return this.write(command.toString());
	}
}
