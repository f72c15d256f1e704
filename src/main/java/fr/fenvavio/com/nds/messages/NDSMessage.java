/*
 * Base for serializable messages: each subclass passes its type to the constructor, and any text
 * travels in the inherited message field, which starts empty.
 */
package fr.fenvavio.com.nds.messages;

import java.io.Serializable;

@Deprecated
public abstract class NDSMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum NDSMessageType {
		DEFAULT, HEARTBEAT, MySQLQUERY, MySQLRESPONSE, ClientStatusEvent, CollectorStatusEvent, snmpwalk, snmpget
	};

	/**
	 * The constructor overwrites this default with whatever type it is given, null included.
	 */
	private NDSMessageType type = NDSMessageType.DEFAULT;
	private String message = "";

	public NDSMessage(NDSMessageType type) {
		setType(type);
	}

	public NDSMessageType getType() {
		return type;
	}

	public void setType(NDSMessageType type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
