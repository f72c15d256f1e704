/*
 * A CollectorStatusEvent message whose payload is a map of collector status entries; the map
 * remains null until a caller sets it.
 */
package fr.fenvavio.com.nds.messages;

import java.util.HashMap;

@Deprecated
public class CollectorStatusEvent extends NDSMessage {
	private static final long serialVersionUID = 1L;

	private HashMap<String, CollectorStatusModel> collectorsStatus;

	public CollectorStatusEvent() {
		super(NDSMessageType.CollectorStatusEvent);
	}

	public HashMap<String, CollectorStatusModel> getCollectorsStatus() {
		return collectorsStatus;
	}

	public void setCollectorsStatus(HashMap<String, CollectorStatusModel> collectorsStatus) {
		this.collectorsStatus = collectorsStatus;
	}
}
