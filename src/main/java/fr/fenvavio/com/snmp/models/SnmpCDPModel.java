/*
 * Holds one CDP neighbour entry read over SNMP, identified by an interface index and a device
 * index, and renders part of it as a JDOM element. Callers fill it through the setters. They then
 * call toXml to nest the entry in a larger document, or getCdpCacheAddressFormated to show the raw
 * address as dotted IPv4. Fields are protected and only some have accessors, so the rest keep the
 * defaults shown unless package code or a subclass assigns them.
 */
package fr.fenvavio.com.snmp.models;

import org.jdom2.Element;

public class SnmpCDPModel {
	// Index Section
	protected int cdpCacheIfIndex = 0;
	protected int cdpCacheDeviceIndex = 0;

	// CDP Section
	protected String cdpCacheAddressType = "";
	protected String cdpCacheAddress = "";
	protected String cdpCacheVersion = "";
	protected String cdpCacheDeviceId = "";
	protected String cdpCacheDevicePort = "";

	protected String cdpCachePlatform = "";
	protected String cdpCacheCapabilities = "";

	protected String cdpCacheVTPMgmtDomain = "";
	protected int cdpCacheNativeVLAN = 0;
	protected int cdpCacheDuplex = 0;
	protected int cdpCacheApplianceID = 0;
	protected int cdpCacheVlanID = 0;
	protected int cdpCachePowerConsumption = 0;
	protected int cdpCacheMTU = 0;
	protected String cdpCacheSysName = "";
	protected String cdpCacheSysObjectID = "";
	protected String cdpCachePrimaryMgmtAddrType = "";
	protected String cdpCachePrimaryMgmtAddr = "";
	protected String cdpCacheSecondaryMgmtAddrType = "";
	protected String cdpCacheSecondaryMgmtAddr = "";
	protected String cdpCachePhysLocation = "";
	protected long cdpCacheLastChange = 0;

	/**
	 * Exports only device id, port, platform and native VLAN, so a fresh object yields three empty
	 * attributes and a native VLAN of "0".
	 */
	public Element toXml() {
		Element cdpCacheEntry = new Element("cdpCacheEntry");
		cdpCacheEntry.setAttribute("cdpCacheDeviceId", this.cdpCacheDeviceId);
		cdpCacheEntry.setAttribute("cdpCacheDevicePort", this.cdpCacheDevicePort);
		cdpCacheEntry.setAttribute("cdpCachePlatform", this.cdpCachePlatform);
		cdpCacheEntry.setAttribute("cdpCacheNativeVLAN", Integer.toString(this.cdpCacheNativeVLAN));
		return cdpCacheEntry;
	}

	public String getCdpCacheDeviceId() {
		return cdpCacheDeviceId;
	}

	public String getCdpCacheDevicePort() {
		return cdpCacheDevicePort;
	}

	public String getCdpCachePlatform() {
		return cdpCachePlatform;
	}

	public void setCdpCacheDeviceId(String cdpCacheDeviceId) {
		this.cdpCacheDeviceId = cdpCacheDeviceId;
	}

	public void setCdpCacheDevicePort(String cdpCacheDevicePort) {
		this.cdpCacheDevicePort = cdpCacheDevicePort;
	}

	public void setCdpCachePlatform(String cdpCachePlatform) {
		this.cdpCachePlatform = cdpCachePlatform;
	}

	public String getCdpCacheAddressFormated() {
		String ip = "";
		String[] split;
		if (getCdpCacheAddress().contains(":"))
			split = getCdpCacheAddress().split(":");
		else
			split = getCdpCacheAddress().split(" ");
		if (split.length != 4)
			return "";
		int idBlock = 1;
		for (String block : split) {
			// Integer.valueOf with radix 16 throws NumberFormatException on a block that is not
			// hex, so malformed text fails here instead of returning an empty string.
			ip += Integer.valueOf(block, 16);
			// The counter puts a dot after the first three blocks only, so the result has no
			// trailing dot.
			if (idBlock < 4)
				ip += ".";
			idBlock++;
		}
		return ip;
	}

	public String getCdpCacheAddress() {
		return cdpCacheAddress;
	}

	public void setCdpCacheAddress(String cdpCacheAddress) {
		this.cdpCacheAddress = cdpCacheAddress;
	}

	public int getCdpCacheDeviceIndex() {
		return cdpCacheDeviceIndex;
	}

	public void setCdpCacheDeviceIndex(int cdpCacheDeviceIndex) {
		this.cdpCacheDeviceIndex = cdpCacheDeviceIndex;
	}

	public int getCdpCacheNativeVLAN() {
		return cdpCacheNativeVLAN;
	}

	public void setCdpCacheNativeVLAN(int cdpCacheNativeVLAN) {
		this.cdpCacheNativeVLAN = cdpCacheNativeVLAN;
	}

	public int getCdpCacheIfIndex() {
		return cdpCacheIfIndex;
	}

	public void setCdpCacheIfIndex(int cdpCacheIfIndex) {
		this.cdpCacheIfIndex = cdpCacheIfIndex;
	}
}
