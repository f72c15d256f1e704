/*
 * A HEARTBEAT message that carries no payload of its own.
 */
package fr.fenvavio.com.nds.messages;

@Deprecated
public class HeartBeatEvent extends NDSMessage {
	private static final long serialVersionUID = 1L;

	public HeartBeatEvent() {
		super(NDSMessageType.HEARTBEAT);
	}
}
