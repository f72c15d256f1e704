/*
 * Carries the target address, community string, protocol version and OID of one SNMP get as an
 * NDSMessage of type snmpget, plus one mutable slot for the returned VariableBinding. The four
 * request fields are fixed at construction, while value stays null until setValue fills it.
 */
package fr.fenvavio.com.nds.messages.snmp;

import fr.fenvavio.com.nds.messages.NDSMessage;

import java.io.Serializable;

import org.snmp4j.smi.VariableBinding;

@Deprecated
public class SnmpGetRequest extends NDSMessage implements Serializable {

	private static final long serialVersionUID = 2822124106998185271L;

	private final String address;
	private final String community;
	private final String oid;
	private final int version;
	private VariableBinding value=null;

	public SnmpGetRequest(String address, String community, int version,
			String oid) {
		// Every instance is tagged with the snmpget message type, whatever the arguments.
		super(NDSMessageType.snmpget);
		this.address = address;
		this.community = community;
		this.version = version;
		this.oid = oid;
	}

	public String getAddress() {
		return address;
	}

	public String getCommunity() {
		return community;
	}

	public String getOid() {
		return oid;
	}

	public int getVersion() {
		return version;
	}

	public VariableBinding getValue() {
		return value;
	}

	public void setValue(VariableBinding value) {
		this.value = value;
	}

}
