/*
 * Holds one interface row from SNMP, with its status and traffic counters plus the CDP neighbours
 * seen on it, and renders it as an ifEntry JDOM element. Fields are public, so collectors may
 * assign them directly or through the setters; both paths write the same fields. toXml copies
 * identity, speed, MTU, both statuses and every counter as attribute strings. It then appends one
 * child per value of the cdp map through SnmpCDPModel.toXml. Client IP, MAC, vendor and
 * ipv4Address are held only for the getters and are never exported.
 */
package fr.fenvavio.com.snmp.models;

import java.util.HashMap;

import org.jdom2.Element;

public class SnmpInterfaceModel {
	/**
	 * na takes ordinal 0, so up is 1, down 2 and so on to lowerLayerDown at 7. na is also the
	 * value both status fields hold before anything is read.
	 */
	public enum ifStatus {
		na, up, down, testing, unknown, dormant, notPresent, lowerLayerDown;
	}

	/**
	 * -1 is the unset value, and toXml writes it as "-1" rather than omitting the attribute.
	 */
	public int				ifIndex				= -1;
	public String			name				= "";
	public String			ifName				= "";
	public String			desc				= "";
	public String			alias				= "";
	public long				mtu					= 0;
	public long				speed				= 0;
	public String			physAddress			= "";
	public ifStatus			adminStatus			= ifStatus.na;
	public ifStatus			operStatus			= ifStatus.na;
	public long				inOctets			= 0;
	public long				inUcastPkts			= 0;
	public long				inNUcastPkts		= 0;
	public long				inDiscards			= 0;
	public long				inErrors			= 0;
	public long				inUnknownProtos		= 0;
	public long				outOctets			= 0;
	public long				outUcastPkts		= 0;
	public long				outNUcastPkts		= 0;
	public long				outDiscards			= 0;
	public long				outErrors			= 0;
	public long				outQLen				= 0;
	private String			clientIp			= null;
	private String			clientMac			= null;
	private String			clientMacVendor		= null;
	private String			ipv4Address			= "";

	/**
	 * Only the values are used when exporting, and the keys are whatever the code filling the map
	 * chooses.
	 */
	public HashMap<Integer, SnmpCDPModel> cdp = new HashMap<>();

	public Element toXml() {
		Element ifEntry = new Element("ifEntry");
		ifEntry.setAttribute("ifIndex", Integer.toString(ifIndex));
		ifEntry.setAttribute("name", name);
		ifEntry.setAttribute("ifName", ifName);
		ifEntry.setAttribute("desc", desc);
		ifEntry.setAttribute("alias", alias);
		ifEntry.setAttribute("physAddress", physAddress);
		ifEntry.setAttribute("speed", Long.toString(speed));
		ifEntry.setAttribute("mtu", Long.toString(mtu));
		ifEntry.setAttribute("adminStatus", adminStatus.toString());
		ifEntry.setAttribute("operStatus", operStatus.toString());
		ifEntry.setAttribute("inOctets", Long.toString(inOctets));
		ifEntry.setAttribute("inUcastPkts", Long.toString(inUcastPkts));
		ifEntry.setAttribute("inNUcastPkts", Long.toString(inNUcastPkts));
		ifEntry.setAttribute("inDiscards", Long.toString(inDiscards));
		ifEntry.setAttribute("inErrors", Long.toString(inErrors));
		ifEntry.setAttribute("inUnknownProtos", Long.toString(inUnknownProtos));
		ifEntry.setAttribute("outOctets", Long.toString(outOctets));
		ifEntry.setAttribute("outUcastPkts", Long.toString(outUcastPkts));
		ifEntry.setAttribute("outNUcastPkts", Long.toString(outNUcastPkts));
		ifEntry.setAttribute("outDiscards", Long.toString(outDiscards));
		ifEntry.setAttribute("outErrors", Long.toString(outErrors));
		ifEntry.setAttribute("outQLen", Long.toString(outQLen));
		// HashMap iteration order is not defined, so the order of the cdpCacheEntry children can
		// change between runs and must not be relied on.
		for (SnmpCDPModel cdpEntry : cdp.values()) {
			ifEntry.addContent(cdpEntry.toXml());
		}
		return ifEntry;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	/**
	 * Returns the live map rather than a copy, so entries a caller adds here appear in the next
	 * toXml.
	 */
	public HashMap<Integer, SnmpCDPModel> getCdp() {
		return cdp;
	}

	/**
	 * Replaces the map reference outright. A null argument would make toXml throw a
	 * NullPointerException when it calls values().
	 */
	public void setCdp(HashMap<Integer, SnmpCDPModel> cdp) {
		this.cdp = cdp;
	}

	public ifStatus getAdminStatus() {
		return adminStatus;
	}

	public ifStatus getOperStatus() {
		return operStatus;
	}

	public void setAdminStatus(ifStatus adminStatus) {
		this.adminStatus = adminStatus;
	}

	public void setOperStatus(ifStatus operStatus) {
		this.operStatus = operStatus;
	}

	public int getIfIndex() {
		return ifIndex;
	}

	public void setIfIndex(int ifIndex) {
		this.ifIndex = ifIndex;
	}

	public String getIfName() {
		return ifName;
	}

	public void setIfName(String ifName) {
		this.ifName = ifName;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getClientMac() {
		return clientMac;
	}

	public void setClientMac(String clientMac) {
		this.clientMac = clientMac;
	}

	public String getClientMacVendor() {
		return clientMacVendor;
	}

	public void setClientMacVendor(String clientMacVendor) {
		this.clientMacVendor = clientMacVendor;
	}

	public String getIpv4Address() {
		return ipv4Address;
	}

	public void setIpv4Address(String ipv4Address) {
		this.ipv4Address = ipv4Address;
	}
}
