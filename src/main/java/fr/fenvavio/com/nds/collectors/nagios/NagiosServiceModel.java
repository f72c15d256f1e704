/*
 * Extends the shared element model with the times the service was last seen in each state and its
 * obsess flag, and renders them as a JDOM service element. toXml lets the parent class write its
 * attributes onto the element, then adds the four dates formatted in GMT and the flag. Each date
 * defaults to the moment the object was built, so an unset one shows creation time rather than
 * being empty.
 */
package fr.fenvavio.com.nds.collectors.nagios;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jdom2.Element;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
public class NagiosServiceModel extends NagiosElementModel implements Serializable  {
	private static final long serialVersionUID = 1L;

	/**
	 * Starting from the construction time means toXml only meets a null date if a setter was given
	 * null.
	 */
	protected Date last_time_ok = new Date();
	protected Date last_time_warning = new Date();
	protected Date last_time_unknown = new Date();
	protected Date last_time_critical = new Date();

	protected boolean obsess_over_service = false;

	public NagiosServiceModel() {
	}

	public NagiosServiceModel(String uuid) {
		super(uuid);
	}

	@XmlAttribute
	public Date getLast_time_ok() {
		return last_time_ok;
	}

	@XmlAttribute
	public Date getLast_time_warning() {
		return last_time_warning;
	}

	@XmlAttribute
	public Date getLast_time_unknown() {
		return last_time_unknown;
	}

	@XmlAttribute
	public Date getLast_time_critical() {
		return last_time_critical;
	}

	public void setLast_time_ok(Date last_time_ok) {
		this.last_time_ok = last_time_ok;
	}

	public void setLast_time_warning(Date last_time_warning) {
		this.last_time_warning = last_time_warning;
	}

	public void setLast_time_unknown(Date last_time_unknown) {
		this.last_time_unknown = last_time_unknown;
	}

	public void setLast_time_critical(Date last_time_critical) {
		this.last_time_critical = last_time_critical;
	}

	@XmlAttribute
	public boolean isObsess_over_service() {
		return obsess_over_service;
	}

	public void setObsess_over_service(boolean obsess_over_service) {
		this.obsess_over_service = obsess_over_service;
	}

	@Override
	public Element toXml() {
		// A fresh formatter per call avoids sharing a non-thread-safe SimpleDateFormat; with the
		// zone fixed, an instant at 14:30:00 in a UTC+2 zone is written with time 12:30:00 and the
		// GMT suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		Element xml = new Element("service");
		// The parent class adds its attributes to this same element, so one element carries both
		// the shared and the service fields.
		super.addToXml(xml);
		xml.setAttribute("last_time_ok", format.format(last_time_ok) + " GMT");
		xml.setAttribute("last_time_warning", format.format(last_time_warning) + " GMT");
		xml.setAttribute("last_time_unknown", format.format(last_time_unknown) + " GMT");
		xml.setAttribute("last_time_critical", format.format(last_time_critical) + " GMT");
		xml.setAttribute("obsess_over_service", Boolean.toString(obsess_over_service));
		return xml;
	}
}
