/*
 * Holds the state of one monitored instance and the hosts and host groups attached to it, each
 * keyed by its element UUID, and renders it either through its JAXB annotations or through toXml
 * as a JDOM tree. Setting the start time also updates the restarted flag by comparing it with the
 * previous start time, so a caller that stores each new status read learns whether the instance
 * restarted in between. toXml writes the instance attributes, then every host group, then every
 * host, with both dates formatted in GMT. Both maps are ConcurrentHashMaps, so adding elements
 * while toXml iterates them does not throw ConcurrentModificationException.
 */
package fr.fenvavio.com.nds.collectors.nagios;

import fr.fenvavio.com.nds.collectors.ElementModel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jdom2.Element;

@Deprecated
@XmlRootElement(name = "instance")
@XmlAccessorType(XmlAccessType.NONE)
public class NagiosInstanceModel extends ElementModel implements Serializable {
	private static final long serialVersionUID = 1L;

	// Instance informations
	protected String instanceId; // Instance ID = "Nagios ID"
	protected Date status_update_time = null; // The time Nagios last wrote
												// status data to the status
												// log file
	protected Date program_start_time = null; // The time that Nagios was last
												// started
	protected boolean active = true; // Is the instance active
	protected boolean program_restarted = true; // Has the instance recently
												// restarted

	// Datas associated to the instance
	@XmlElement(name = "host")
	protected final ConcurrentMap<String, NagiosHostModel> hosts = new ConcurrentHashMap<String, NagiosHostModel>();
	@XmlElement(name = "hostgroup")
	protected final ConcurrentMap<String, NagiosHostGroupModel> hostgroups = new ConcurrentHashMap<String, NagiosHostGroupModel>();

	public NagiosInstanceModel() {
	}

	public NagiosInstanceModel(String uuid) {
		super(CollectorModelType.NAGIOS, uuid);
	}

	// Instance
	@XmlAttribute
	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	// Status update time (UTC)
	@XmlAttribute
	public Date getStatus_update_time() {
		return status_update_time;
	}

	public void setStatus_update_time(Date status_update_time) {
		this.status_update_time = status_update_time;
	}

	// Program start time (UTC)
	@XmlAttribute
	public Date getProgram_start_time() {
		return program_start_time;
	}

	/**
	 * Restarted becomes false only when a previous start time exists and equals the new one; the
	 * first call, a null previous value or a changed time all set it true. Example: setting T1 on
	 * a fresh object gives true, setting T1 again gives false, then setting T2 gives true.
	 */
	public void setProgram_start_time(Date program_start_time) {
		// Test if the program has been restarted
		if ((this.program_start_time != null) && this.program_start_time.equals(program_start_time)) {
			this.setProgram_restarted(false);
		} else {
			this.setProgram_restarted(true);
		}
		// Save the new start time
		this.program_start_time = program_start_time;
	}

	// Active
	@XmlAttribute
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) {
		this.active = b;
	}

	// Host
	public Collection<NagiosHostModel> getHostsValues() {
		return this.hosts.values();
	}

	/**
	 * Adds each host under its element UUID without clearing existing entries, so a repeated UUID
	 * replaces the earlier host; a null UUID makes the put throw NullPointerException, since
	 * ConcurrentHashMap rejects null keys.
	 */
	public void setHostsValues(Collection<NagiosHostModel> values) {
		for (NagiosHostModel value : values) {
			this.hosts.put(value.getElementUUID(), value);
		}
	}

	/**
	 * Returns the live map itself, so changes made through it alter this instance directly.
	 */
	public ConcurrentMap<String, NagiosHostModel> getHosts() {
		return this.hosts;
	}

	public NagiosHostModel getHost(String uuid) {
		return this.hosts.get(uuid);
	}

	// HostGroup
	public Collection<NagiosHostGroupModel> getHostgroupsValues() {
		return this.hostgroups.values();
	}

	public void setHostgroupsValues(Collection<NagiosHostGroupModel> values) {
		for (NagiosHostGroupModel value : values) {
			this.hostgroups.put(value.getElementUUID(), value);
		}
	}

	public ConcurrentMap<String, NagiosHostGroupModel> getHostgroups() {
		return this.hostgroups;
	}

	@Override
	public Element toXml() {
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
		// fixing the zone to GMT makes the text independent of the JVM default zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		Element xml = new Element("instance");
		xml.setAttribute("id", elementUUID);
		xml.setAttribute("name", name);
		xml.setAttribute("alias", alias);
		xml.setAttribute("active", Boolean.toString(active));
		// Both dates default to null, so they must be set before toXml is called or the formatting
		// call fails.
		xml.setAttribute("program_start_time", format.format(program_start_time) + " GMT");
		xml.setAttribute("status_update_time", format.format(status_update_time) + " GMT");

		// Add the hostgroups to the instance
		for (NagiosHostGroupModel nhgm : this.hostgroups.values()) {
			xml.addContent(nhgm.toXml());
		}

		// Add the hosts to the instance
		for (NagiosHostModel nhm : this.hosts.values()) {
			xml.addContent(nhm.toXml());
		}

		return xml;
	}

	@XmlAttribute
	public boolean isProgram_restarted() {
		return program_restarted;
	}

	public void setProgram_restarted(boolean program_restarted) {
		this.program_restarted = program_restarted;
	}
}
