/*
 * Holds the tasks of one calendar, keyed by appointment and invite id, and rebuilds them from
 * calendar XML. setTasks works as a mark-and-sweep: it flags every known task as not updated,
 * creates or updates one TaskModel per appt element, then drops every task still flagged. Updated
 * tasks keep their object identity, so observers on a TaskModel are notified through its setters
 * instead of being dropped. At agenda level only setDateTime notifies observers.
 */
package fr.fenvavio.com.zimbra.model;

import fr.fenvavio.common.Xml2Utils;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class AgendaModel extends Observable {
	private String agendaId;
	private String title;

	private ZonedDateTime dateTime;
	
	/**
	 * Kept as strings and sent verbatim as the start and end parameters of the calendar request.
	 */
	private String numberOfDaysInPast;
	private String numberOfDaysInFuture;

	/**
	 * Keys have the form "apptId-invId"; for appt id 250 with inv id 251 the key is "250-251".
	 */
	private HashMap<String, TaskModel> tasks = new HashMap<String, TaskModel>();

	public AgendaModel(String agendaId, String numberOfDaysInPast, String numberOfDaysInFuture) {
		this.agendaId = agendaId;
		this.numberOfDaysInPast = numberOfDaysInPast;
		this.numberOfDaysInFuture = numberOfDaysInFuture;
		this.dateTime = ZonedDateTime.now();
	}

	public String getAgendaId() {
		return agendaId;
	}

	public void setAgendaId(String agendaId) {
		this.agendaId = agendaId;
	}

	public String getNumberOfDaysInPast() {
		return numberOfDaysInPast;
	}

	public void setNumberOfDaysInPast(String numberOfDaysInPast) {
		this.numberOfDaysInPast = numberOfDaysInPast;
	}

	public String getNumberOfDaysInFuture() {
		return numberOfDaysInFuture;
	}

	public void setNumberOfDaysInFuture(String numberOfDaysInFuture) {
		this.numberOfDaysInFuture = numberOfDaysInFuture;
	}

	public ZonedDateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(ZonedDateTime dateTime) {
		this.dateTime = dateTime;
		setChanged();
		notifyObservers();
	}

	/**
	 * Returns the live map, not a copy, so callers see later changes made by setTasks.
	 */
	public synchronized HashMap<String, TaskModel> getTasks() {
		return tasks;
	}

	public synchronized void setTasks(HashMap<String, TaskModel> tasks) {
		this.tasks = tasks;
	}

	@SuppressWarnings("unchecked")
	public synchronized void setTasks(String calendar) throws JDOMException, IOException {

		// New tasks start with updated=true and existing ones are set true at the update branch,
		// so only tasks absent from this calendar stay false and are swept at the end.
		for (TaskModel tm: tasks.values()) {
			tm.setUpdated(false);
		}

		// parse the calendar text, get the root element
		Element rootNode = Xml2Utils.getRootElement(calendar);

		// retrieve the calendar id
		agendaId = rootNode.getAttributeValue("id");

		List<Element> list = rootNode.getChild("items").getChildren("appt");

		for (Iterator<Element> iter1 = list.iterator(); iter1.hasNext();) {
			Element appt = iter1.next();
			Xml2Utils.print(appt);

			String id = appt.getAttributeValue("id") + "-" + appt.getChild("inv").getAttributeValue("id");
			Element comp = appt.getChild("inv").getChild("comp");

			// une série récurrente porte ses règles dans comp/recur (seq ne compte que les modifications)
			boolean single = comp.getChild("recur") == null;

			String tag = "";
			if (appt.getAttributeValue("tn") != null) {
				tag = appt.getAttributeValue("tn");
			}
			
			String object = comp.getAttributeValue("name");
			// Epoch milliseconds are placed in the JVM's default time zone.
			ZonedDateTime startTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(comp.getChild("s").getAttributeValue("u"))), ZoneId.systemDefault());
			ZonedDateTime endTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(comp.getChild("e").getAttributeValue("u"))), ZoneId.systemDefault());

			// Occurrences of a series are moved onto today's date while keeping their time of day;
			// a series occurrence at 09:30 is shown at 09:30 today.
			if (!single) {
				//Mise à la date du jour
				ZonedDateTime now = ZonedDateTime.now();
				startTime = startTime.withYear(now.getYear()).withMonth(now.getMonthValue()).withDayOfMonth(now.getDayOfMonth());
				endTime   = endTime.withYear(now.getYear()).withMonth(now.getMonthValue()).withDayOfMonth(now.getDayOfMonth());
			}

			List<ParticipantModel> participantsModels = new ArrayList<ParticipantModel>();
			List<Element> listOfParticipants = comp.getChildren("at");
			for (Iterator<Element> iter2 = listOfParticipants.iterator(); iter2.hasNext();) {
				Element participant = iter2.next();
				String participantName = participant.getAttributeValue("a");
				String participantEMail = participant.getAttributeValue("url");
				participantsModels.add(new ParticipantModel(participantName, participantEMail));
			}

			// The HTML description is preferred, and the plain desc is used when it is missing or
			// empty.
			String eventBody = comp.getChildText("descHtml");
			if (eventBody == null || eventBody.isEmpty()) eventBody = comp.getChildText("desc");

			String command = "";
			// These defaults (no command, validated, not automatic) are kept unless all four keys
			// are present in the body.
			boolean validated = true;
			boolean auto = false;
			if (eventBody != null) {
				try {
					HashMap<String, String> attributes = TaskEventBodyParser.parseEventBody(eventBody);
					// The command is "src - dst", so route_src_mnemonic "SRC 1" with
					// route_dst_mnemonic "MONTREAL" gives "SRC 1 - MONTREAL". Parse errors are
					// swallowed, and the defaults remain.
					if (attributes.containsKey("route_src_mnemonic")
							&& attributes.containsKey("route_dst_mnemonic")
							&& attributes.containsKey("validation_status")
							&& attributes.containsKey("switch_auto")) {
						command  = attributes.get("route_src_mnemonic")
								+ " - "
								+ attributes.get("route_dst_mnemonic");
						validated = Boolean.parseBoolean(attributes.get("validation_status"));
						auto = Boolean.parseBoolean(attributes.get("switch_auto"));
					}
				} catch (Exception e) {
					//Do nothing.
				}
			}
			else
				eventBody = "";

			if (!tasks.containsKey(id)) {
				TaskModel taskModel =
						new TaskModel(id, object, eventBody, command
								, startTime, endTime
								, auto, validated
								, participantsModels);
				taskModel.setTag(tag);
				tasks.put(id, taskModel);
			} else {
				tasks.get(id).setTaskObject(object);
				tasks.get(id).setEventBody(eventBody);
				tasks.get(id).setCommand(command);
				tasks.get(id).setStartTime(startTime);
				tasks.get(id).setEndTime(endTime);
				tasks.get(id).setValidated(validated);
				tasks.get(id).setAuto(auto);
				tasks.get(id).setParticipants(participantsModels);
				tasks.get(id).setUpdated(true);
				tasks.get(id).setTag(tag);
			}
		}

		//Suppression des tasks plus à jours.
		List<String> keyToRemove = new ArrayList<String>();
		// Keys are collected first because removing from the map while iterating its keySet would
		// throw ConcurrentModificationException.
		for (String key: tasks.keySet()) {
			if (tasks.get(key).isUpdated() == false) {
				keyToRemove.add(key);
			}
		}

		for (String key: keyToRemove) {
			tasks.remove(key);
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Each task adds "id from yyyyMMddTHHmmss => object" followed by its body line; the order
		// follows HashMap iteration and is not fixed.
		String retour = "";
		for (TaskModel tm: tasks.values()) {
			retour += tm.getTaskId();
			retour += " from ";
			retour += tm.getStartTimeFormatted();
			retour += " => ";
			retour += tm.getTaskObject();
			retour += "\n";

			retour += tm.getEventBody();
			retour += "\n";
		}
		return retour;
	}
}
