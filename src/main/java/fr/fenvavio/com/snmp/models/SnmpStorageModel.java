/*
 * Holds one storage row read over SNMP, with its index, description, type, allocation unit, size
 * and used values, and exports it as a JDOM element. getUsedPercent derives the fill level from
 * the same size and used fields, so both must come from the same reading.
 */
package fr.fenvavio.com.snmp.models;

import org.jdom2.Element;

public class SnmpStorageModel {
	public int		hrStorageIndex;
	public String	desc;
	/**
	 * type has no initializer and stays null until set. toXml calls type.toString(), so it throws
	 * NullPointerException on a row whose type was never assigned.
	 */
	public hrType	type;
	public long		allocationUnits;
	public long		size		= 0;
	public long		used;
	public enum hrType {
		na, other, ram, virtualMemory, fixedDisk, removableDisk, floppyDisk, compactDisc, ramDisk, flashMemory, networkDisk
	}

	public Element toXml() {
		Element hrStorageEntry = new Element("hrStorage");
		hrStorageEntry.setAttribute("hrStorageIndex", Integer.toString(this.hrStorageIndex));
		hrStorageEntry.setAttribute("desc", this.desc);
		hrStorageEntry.setAttribute("allocationUnits", Long.toString(this.allocationUnits));
		hrStorageEntry.setAttribute("size", Long.toString(this.size));
		hrStorageEntry.setAttribute("used", Long.toString(this.used));
		hrStorageEntry.setAttribute("type", this.type.toString());
		return hrStorageEntry;
	}

	public String getDesc() {
		return desc;
	}

	public long getSize() {
		return size;
	}

	public long getUsed() {
		return used;
	}

	/**
	 * Multiplies before dividing so the integer division keeps precision: used 250 of size 1000
	 * gives 25, and 999 of 1000 truncates to 99. Math.max keeps the divisor at least 1, so a size
	 * of 0 returns used times 100 instead of throwing.
	 */
	public int getUsedPercent() {
		return (int) ((used * 100) / Math.max(1, size));
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public int getHrStorageIndex() {
		return hrStorageIndex;
	}

	public void setHrStorageIndex(int hrStorageIndex) {
		this.hrStorageIndex = hrStorageIndex;
	}

	public hrType getType() {
		return type;
	}

	public void setType(hrType type) {
		this.type = type;
	}
}
