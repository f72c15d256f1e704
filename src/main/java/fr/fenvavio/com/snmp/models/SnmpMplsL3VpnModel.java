/*
 * Holds one route row from a VRF routing table read over SNMP. The row carries destination and
 * next hop with their address types, prefix length, interface, route type, protocol, age, five
 * metrics and row status. It has only public fields and no methods. The subnet field holds an
 * Apache Commons Net SubnetUtils object for CIDR calculations, and nothing in this class fills it.
 */
package fr.fenvavio.com.snmp.models;

import fr.fenvavio.com.snmp.SnmpTools;

import org.apache.commons.net.util.SubnetUtils;

public class SnmpMplsL3VpnModel {
	public enum ipRouteProto {
		na, other, local, netmgmt, icmp, egp, ggp, hello, rip, isIs, esIs, ciscoIgrp, bbnSpfIgp, ospf, bgp
	}

	public enum InetAddressType {
		unknown, ipv4, ipv6, ipv4z, ipv6z, dns
	}

	public enum inetCidrType {
		an, other, reject, local, remote, blackhole
	}

	public InetAddressType					mplsL3VpnVrfRteInetCidrDestType;
	public String							mplsL3VpnVrfRteInetCidrDest;
	public int								mplsL3VpnVrfRteInetCidrPfxLen;
	public InetAddressType					mplsL3VpnVrfRteInetCidrNHopType;
	public String							mplsL3VpnVrfRteInetCidrNextHop;
	public int								mplsL3VpnVrfRteInetCidrIfIndex;
	public inetCidrType						mplsL3VpnVrfRteInetCidrType;
	public ipRouteProto						mplsL3VpnVrfRteInetCidrProto;
	public int								mplsL3VpnVrfRteInetCidrAge;
	public int								mplsL3VpnVrfRteInetCidrMetric1;
	public int								mplsL3VpnVrfRteInetCidrMetric2;
	public int								mplsL3VpnVrfRteInetCidrMetric3;
	public int								mplsL3VpnVrfRteInetCidrMetric4;
	public int								mplsL3VpnVrfRteInetCidrMetric5;
	public SnmpTools.RowStatus				mplsL3VpnVrfRteInetCidrStatus;
	public SubnetUtils						subnet;

}
