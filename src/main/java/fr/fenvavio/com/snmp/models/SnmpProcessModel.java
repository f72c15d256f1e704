/*
 * Holds one running-process row gathered over SNMP: its run index, name, path and two capability
 * flags. toXml exports all five fields as an hrSWRun JDOM element. Name and path start as null and are
 * written empty until set, and the flags start false and are written as "true" or "false".
 */
package fr.fenvavio.com.snmp.models;

import java.util.Objects;

import org.jdom2.Element;

public class SnmpProcessModel {
	private int		hrSWRunIndex;
	private String	name		= null;
	private String	path		= null;
	private boolean	cpuCapable	= false;
	private boolean	memCapable	= false;

	public Element toXml() {
		Element hrStorageEntry = new Element("hrSWRun");
		hrStorageEntry.setAttribute("hrSWRunIndex", Integer.toString(this.hrSWRunIndex));
		hrStorageEntry.setAttribute("name", Objects.toString(name, ""));
		hrStorageEntry.setAttribute("path", Objects.toString(path, ""));
		hrStorageEntry.setAttribute("cpuCapable", Boolean.toString(this.cpuCapable));
		hrStorageEntry.setAttribute("memCapable", Boolean.toString(this.memCapable));
		return hrStorageEntry;
	}

	public int getHrSWRunIndex() {
		return hrSWRunIndex;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isCpuCapable() {
		return cpuCapable;
	}

	public boolean isMemCapable() {
		return memCapable;
	}

	public void setHrSWRunIndex(int hrSWRunIndex) {
		this.hrSWRunIndex = hrSWRunIndex;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCpuCapable(boolean cpuCapable) {
		this.cpuCapable = cpuCapable;
	}

	public void setMemCapable(boolean memCapable) {
		this.memCapable = memCapable;
	}
}
