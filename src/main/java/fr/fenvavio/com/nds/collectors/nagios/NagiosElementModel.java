/*
 * Abstract base of the Nagios element models: the uuid constructor tags the element with the
 * NAGIOS collector type through ElementModel, and addToXml writes the shared id, name and alias
 * attributes onto an element that a subclass creates in its own toXml.
 */
package fr.fenvavio.com.nds.collectors.nagios;

import fr.fenvavio.com.nds.collectors.ElementModel;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jdom2.Element;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
public abstract class NagiosElementModel extends ElementModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public NagiosElementModel() {
	}

	public NagiosElementModel(String uuid) {
		super(CollectorModelType.NAGIOS, uuid);
	}

	/**
	 * Subclasses create their own root element first and pass it here, then append any children
	 * after the attributes are set.
	 */
	protected void addToXml(Element xml) {
		xml.setAttribute("id", elementUUID);
		xml.setAttribute("name", name);
		xml.setAttribute("alias", alias);
	}
}
