/*
 * Serializable status record of a collector, identified by a uuid fixed at construction, with a
 * mutable name and a connected flag that start as an empty string and false.
 */
package fr.fenvavio.com.nds.messages;

import java.io.Serializable;

@Deprecated
public class CollectorStatusModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean connected = false;
	private String name = "";
	private String uuid = "";

	public CollectorStatusModel(String uuid) {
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
}
