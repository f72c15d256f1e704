/*
 * A ClientStatusEvent message whose payload is a map of client status entries; the map stays null
 * until it is set.
 */
package fr.fenvavio.com.nds.messages;

import java.util.HashMap;

@Deprecated
public class ClientStatusEvent extends NDSMessage {
	private static final long serialVersionUID = 1L;

	private HashMap<String, ClientStatusModel> clientsStatus;

	public ClientStatusEvent() {
		super(NDSMessageType.ClientStatusEvent);
	}

	public HashMap<String, ClientStatusModel> getClientsStatus() {
		return clientsStatus;
	}

	public void setClientsStatus(HashMap<String, ClientStatusModel> clientsStatus) {
		this.clientsStatus = clientsStatus;
	}
}
