/*
 * Serializable record of one client's connection state: whether it is connected, its name, uuid,
 * free-text infos, client type and the server it belongs to. The only constructor requires the
 * uuid; the other strings default to empty, the type to UNKNOWN and connected to false.
 */
package fr.fenvavio.com.nds.messages;

import java.io.Serializable;

@Deprecated
public class ClientStatusModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ClientType {
		UNKNOWN, NAS, NHDS, iNHDS, aNHDS
	};

	private boolean connected = false;
	private String name = "";
	private String uuid = "";
	/**
	 * Infos is the one string that starts as null rather than empty, so readers must check it for
	 * null.
	 */
	private String infos = null;
	private ClientType type = ClientType.UNKNOWN;
	private String serverUuid = "";
	private String serverName = "";

	public ClientStatusModel(String uuid) {
		this.uuid = uuid;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getInfos() {
		return infos;
	}

	public void setInfos(String infos) {
		this.infos = infos;
	}

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public ClientType getType() {
		return type;
	}

	public void setType(ClientType type) {
		this.type = type;
	}
}
