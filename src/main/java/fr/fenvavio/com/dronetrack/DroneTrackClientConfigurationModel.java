package fr.fenvavio.com.dronetrack;

import java.io.Serializable;

/**
 * <p>
 * Classe de modèle de données permettant de conserver les informations de configuration d'
 * accès au serveur DroneTrack.
 * </p>
 *
 */
public class DroneTrackClientConfigurationModel implements Serializable {

	/** Version du modèle */
	private static final long serialVersionUID = 1L;

	/** Adresse de multicast du serveur Dronetrack */
	private String serverMulticastAddress;
	/** Port de multicast du serveur Dronetrack */
	private int serverMulticastLocationPort;

	/** Adresse IP du serveur Drone Track */
	private String serverIpv4Adress;
	/** Port d'écoute des requêtes REST du serveur Drone Track */
	private int serverWebServicePort;

	public String getServerMulticastAddress() {
		return serverMulticastAddress;
	}

	public void setServerMulticastAddress(String serverMulticastAddress) {
		this.serverMulticastAddress = serverMulticastAddress;
	}

	public int getServerMulticastLocationPort() {
		return serverMulticastLocationPort;
	}

	public void setServerMulticastLocationPort(int serverMulticastLocationPort) {
		this.serverMulticastLocationPort = serverMulticastLocationPort;
	}

	public String getServerIpv4Adress() {
		return serverIpv4Adress;
	}

	public void setServerIpv4Adress(String serverIpv4Adress) {
		this.serverIpv4Adress = serverIpv4Adress;
	}

	public int getServerWebServicePort() {
		return serverWebServicePort;
	}

	public void setServerWebServicePort(int serverWebServicePort) {
		this.serverWebServicePort = serverWebServicePort;
	}

}
