/*
 * Holds one physical-entity row gathered over SNMP and exports part of it as a JDOM element. The
 * index defaults to 0, and every descriptive string starts as null rather than empty, so a caller
 * fills the row through the setters before calling toXml. toXml writes an entPhysical element with the
 * index, description, vendor type, name, software revision and serial number, an unset one as empty. Hardware and firmware revision, model
 * name and alias are kept only for callers that read them through the getters.
 */
package fr.fenvavio.com.snmp.models;

import java.util.Objects;

import org.jdom2.Element;

public class SnmpEntityPhysicalModel {
	private int entPhysicalIndex;
	/**
	 * Unlike most models in this package these strings start as null, so code reading the getters
	 * must allow for null.
	 */
	private String entPhysicalDescr					= null;
	private String entPhysicalVendorType			= null;
	private String entPhysicalName					= null;
	private String entPhysicalHardwareRev			= null;
	private String entPhysicalSoftwareRev			= null;
	private String entPhysicalSerialNum				= null;
	private String entPhysicalModelName				= null;
	private String entPhysicalAlias					= null;
	private String entPhysicalFirmwareRev			= null;
			
	/**
	 * The index is converted with Integer.toString, and an unset string field is written as an empty
	 * attribute (XML takes no null value).
	 */
	public Element toXml() {
		Element hrStorageEntry = new Element("entPhysical");
		hrStorageEntry.setAttribute("entPhysicalIndex", Integer.toString(this.entPhysicalIndex));
		hrStorageEntry.setAttribute("entPhysicalDescr", Objects.toString(this.entPhysicalDescr, ""));
		hrStorageEntry.setAttribute("entPhysicalVendorType", Objects.toString(this.entPhysicalVendorType, ""));
		hrStorageEntry.setAttribute("entPhysicalName", Objects.toString(this.entPhysicalName, ""));
		hrStorageEntry.setAttribute("entPhysicalSoftwareRev", Objects.toString(this.entPhysicalSoftwareRev, ""));
		hrStorageEntry.setAttribute("entPhysicalSerialNum", Objects.toString(this.entPhysicalSerialNum, ""));
		return hrStorageEntry;
	}

	public int getEntPhysicalIndex() {
		return entPhysicalIndex;
	}

	public void setEntPhysicalIndex(int entPhysicalIndex) {
		this.entPhysicalIndex = entPhysicalIndex;
	}

	public String getEntPhysicalDescr() {
		return entPhysicalDescr;
	}

	public void setEntPhysicalDescr(String entPhysicalDescr) {
		this.entPhysicalDescr = entPhysicalDescr;
	}

	public String getEntPhysicalVendorType() {
		return entPhysicalVendorType;
	}

	public void setEntPhysicalVendorType(String entPhysicalVendorType) {
		this.entPhysicalVendorType = entPhysicalVendorType;
	}

	public String getEntPhysicalName() {
		return entPhysicalName;
	}

	public void setEntPhysicalName(String entPhysicalName) {
		this.entPhysicalName = entPhysicalName;
	}

	public String getEntPhysicalSoftwareRev() {
		return entPhysicalSoftwareRev;
	}

	public void setEntPhysicalSoftwareRev(String entPhysicalSoftwareRev) {
		this.entPhysicalSoftwareRev = entPhysicalSoftwareRev;
	}

	public String getEntPhysicalSerialNum() {
		return entPhysicalSerialNum;
	}

	public void setEntPhysicalSerialNum(String entPhysicalSerialNum) {
		this.entPhysicalSerialNum = entPhysicalSerialNum;
	}

	public String getEntPhysicalHardwareRev() {
		return entPhysicalHardwareRev;
	}

	public void setEntPhysicalHardwareRev(String entPhysicalHardwareRev) {
		this.entPhysicalHardwareRev = entPhysicalHardwareRev;
	}

	public String getEntPhysicalModelName() {
		return entPhysicalModelName;
	}

	public void setEntPhysicalModelName(String entPhysicalModelName) {
		this.entPhysicalModelName = entPhysicalModelName;
	}

	public String getEntPhysicalAlias() {
		return entPhysicalAlias;
	}

	public void setEntPhysicalAlias(String entPhysicalAlias) {
		this.entPhysicalAlias = entPhysicalAlias;
	}

	public String getEntPhysicalFirmwareRev() {
		return entPhysicalFirmwareRev;
	}

	public void setEntPhysicalFirmwareRev(String entPhysicalFirmwareRev) {
		this.entPhysicalFirmwareRev = entPhysicalFirmwareRev;
	}
}
