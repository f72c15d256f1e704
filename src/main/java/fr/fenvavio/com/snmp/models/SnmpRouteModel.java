/*
 * Holds one IP routing table row read over SNMP and exports it as an ipRouteEntry JDOM element.
 * Network, mask and next hop are kept as strings that default to empty, and type and proto default
 * to na.
 */
package fr.fenvavio.com.snmp.models;

import org.jdom2.Element;

public class SnmpRouteModel {
	/**
	 * na is ordinal 0, so other is 1, invalid 2, direct 3 and indirect 4.
	 */
	public enum ipRouteType {
		na, other, invalid, direct, indirect
	}

	/**
	 * Uses the same offset: other is 1, and so on up to bgp at 14.
	 */
	public enum ipRouteProto {
		na, other, local, netmgmt, icmp, egp, ggp, hello, rip, isIs, esIs, ciscoIgrp, bbnSpfIgp, ospf, bgp
	}

	public String	network		= "";
	public int		ifIndex		= -1;
	public String	mask		= "";
	public String	nexthop		= "";
	public ipRouteType		type	= ipRouteType.na;
	public ipRouteProto		proto	= ipRouteProto.na;

	/**
	 * Writes network, mask, next hop, type and protocol. ifIndex, which defaults to -1, is not
	 * exported.
	 */
	public Element toXml() {
		Element cdpCacheEntry = new Element("ipRouteEntry");
		cdpCacheEntry.setAttribute("network", this.network);
		cdpCacheEntry.setAttribute("mask", this.mask);
		cdpCacheEntry.setAttribute("nexthop", this.nexthop);
		cdpCacheEntry.setAttribute("type", this.type.toString());
		cdpCacheEntry.setAttribute("proto", this.proto.toString());
		return cdpCacheEntry;
	}

	public String getNetwork() {
		return network;
	}

	public String getMask() {
		return mask;
	}

	public String getNexthop() {
		return nexthop;
	}

	public ipRouteType getType() {
		return type;
	}

	public ipRouteProto getProto() {
		return proto;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public void setNexthop(String nexthop) {
		this.nexthop = nexthop;
	}

	public void setType(ipRouteType type) {
		this.type = type;
	}

	public void setProto(ipRouteProto proto) {
		this.proto = proto;
	}
}
