/*
 * Mutable record of one installed software entry, with public fields and matching setters; the
 * hrSWType enum lists na first, then unknown, operating system, device driver and application.
 */
package fr.fenvavio.com.snmp.models;

public class SnmpInstalledSoftWareModel {
	public int		hrSWInstalledIndex;
	public String	name;
	public String	id;
	public hrSWType	type;
	public String	date;
	public enum hrSWType {
		na, unknown, operatingSystem, deviceDriver, application
	}

	public void setHrSWInstalledIndex(int hrSWInstalledIndex) {
		this.hrSWInstalledIndex = hrSWInstalledIndex;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(hrSWType type) {
		this.type = type;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
