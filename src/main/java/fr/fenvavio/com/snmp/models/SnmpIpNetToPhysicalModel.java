/*
 * Holds one address-to-hardware mapping row read over SNMP: an interface index, a network address,
 * a physical address, and type, state and row-status values. It is a plain data holder with public
 * fields and matching accessors, and it has no XML export. The three enum fields have no
 * initializer, so they stay null until set.
 */
package fr.fenvavio.com.snmp.models;

import fr.fenvavio.com.snmp.SnmpTools;

public class SnmpIpNetToPhysicalModel {
	/**
	 * na sits at ordinal 0, so other is 1 through local at 5. static is a Java keyword, which is
	 * why the constant is written _static.
	 */
	public enum ipNetToPhysicalType {
		na, other, invalid, dynamic, _static, local
	}

	/**
	 * Uses the same offset: na is at 0, reachable at 1, and so on through incomplete at 7.
	 */
	public enum ipNetToPhysicalState {
		na, reachable, stale, delay, probe, invalid, unknown, incomplete
	}

	/**
	 * -1 marks an index that has not been set yet.
	 */
	public int								ipNetToPhysicalIfIndex		= -1;
	public String							ipNetToPhysicalNetAddress	= "";
	public String							ipNetToPhysicalPhysAddress	= "";
	public ipNetToPhysicalType				ipNetToPhysicalType;
	public ipNetToPhysicalState				ipNetToPhysicalState;
	public SnmpTools.RowStatus				ipNetToPhysicalRowStatus;

	public int getIpNetToPhysicalIfIndex() {
		return ipNetToPhysicalIfIndex;
	}

	public void setIpNetToPhysicalIfIndex(int ipNetToPhysicalIfIndex) {
		this.ipNetToPhysicalIfIndex = ipNetToPhysicalIfIndex;
	}

	public String getIpNetToPhysicalNetAddress() {
		return ipNetToPhysicalNetAddress;
	}

	public void setIpNetToPhysicalNetAddress(String ipNetToPhysicalNetAddress) {
		this.ipNetToPhysicalNetAddress = ipNetToPhysicalNetAddress;
	}

	public String getIpNetToPhysicalPhysAddress() {
		return ipNetToPhysicalPhysAddress;
	}

	public void setIpNetToPhysicalPhysAddress(String ipNetToPhysicalPhysAddress) {
		this.ipNetToPhysicalPhysAddress = ipNetToPhysicalPhysAddress;
	}

	public ipNetToPhysicalType getIpNetToPhysicalType() {
		return ipNetToPhysicalType;
	}

	public void setIpNetToPhysicalType(ipNetToPhysicalType ipNetToPhysicalType) {
		this.ipNetToPhysicalType = ipNetToPhysicalType;
	}

	public ipNetToPhysicalState getIpNetToPhysicalState() {
		return ipNetToPhysicalState;
	}

	public void setIpNetToPhysicalState(ipNetToPhysicalState ipNetToPhysicalState) {
		this.ipNetToPhysicalState = ipNetToPhysicalState;
	}

	public SnmpTools.RowStatus getIpNetToPhysicalRowStatus() {
		return ipNetToPhysicalRowStatus;
	}

	public void setIpNetToPhysicalRowStatus(SnmpTools.RowStatus ipNetToPhysicalRowStatus) {
		this.ipNetToPhysicalRowStatus = ipNetToPhysicalRowStatus;
	}
}
