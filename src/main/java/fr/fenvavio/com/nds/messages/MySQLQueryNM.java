/*
 * A MySQLQUERY message that adds no fields of its own.
 */
package fr.fenvavio.com.nds.messages;

@Deprecated
public class MySQLQueryNM extends NDSMessage {
	private static final long serialVersionUID = 1L;

	public MySQLQueryNM() {
		super(NDSMessageType.MySQLQUERY);
	}
}
