/*
 * Nagios host model that owns a concurrent map of its services, keyed by string; toXml builds a
 * host element with the shared attributes and nests the XML of each service inside it.
 */
package fr.fenvavio.com.nds.collectors.nagios;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jdom2.Element;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
public class NagiosHostModel extends NagiosElementModel implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "service")
	protected final ConcurrentMap<String, NagiosServiceModel> services = new ConcurrentHashMap<String, NagiosServiceModel>();

	public NagiosHostModel() {
	}

	public NagiosHostModel(String uuid) {
		super(uuid);
	}

	/**
	 * Returns the live map, so callers add and remove services directly on it.
	 */
	public ConcurrentMap<String, NagiosServiceModel> getServices() {
		return services;
	}

	@Override
	public Element toXml() {
		Element xml = new Element("host");
		super.addToXml(xml);
		// Iteration over a ConcurrentHashMap is weakly consistent, so services changed during the
		// loop may or may not appear, and the order follows the map rather than insertion.
		for (NagiosServiceModel nsm : services.values()) {
			xml.addContent(nsm.toXml());
		}
		return xml;
	}
}
