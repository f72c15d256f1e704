/*
 * Carries the target address, community string, protocol version and root OID of an SNMP walk as
 * an NDSMessage of type snmpwalk, plus a slot for the list of returned VariableBindings. The
 * request fields are fixed at construction, while values stays null until setValues fills it.
 */
package fr.fenvavio.com.nds.messages.snmp;

import fr.fenvavio.com.nds.messages.NDSMessage;

import java.io.Serializable;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

@Deprecated
public class SnmpWalkRequest extends NDSMessage implements Serializable {

	private static final long serialVersionUID = 2822124106998185271L;

	private final String address;
	private final String community;
	private final String oid;
	private final int version;
	/**
	 * The list is stored by reference, so later changes to the caller's list show through
	 * getValues.
	 */
	private List<VariableBinding> values=null;

	public SnmpWalkRequest(String address, String community, int version,
			String oid) {
		super(NDSMessageType.snmpwalk);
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

	public List<VariableBinding> getValues() {
		return values;
	}

	public void setValues(List<VariableBinding> values) {
		this.values = values;
	}

}
