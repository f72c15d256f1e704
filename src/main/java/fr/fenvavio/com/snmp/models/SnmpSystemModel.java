/*
 * Plain holder of seven public string fields describing a system, all null until set.
 */
package fr.fenvavio.com.snmp.models;

public class SnmpSystemModel {
	public String	sysDescr;
	public String	sysObjectID;
	public String	sysUpTime;
	public String	sysContact;
	public String	sysName;
	public String	sysLocation;
	public String	sysServices;
}
