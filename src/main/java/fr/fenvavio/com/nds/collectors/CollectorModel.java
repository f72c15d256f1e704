/*
 * Abstract serializable base for a collector, holding a name and a UUID. With field access set to
 * NONE, JAXB maps only the annotated getters, to the XML attributes name and id; subclasses build
 * their own JDOM element in toXml().
 */
package fr.fenvavio.com.nds.collectors;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jdom2.Element;

@XmlAccessorType(XmlAccessType.NONE)
@Deprecated
public abstract class CollectorModel implements Serializable {
	
	private static final long serialVersionUID = 1L;

	protected String 			collectorName;
	protected String 			collectorUUID;
	
	public CollectorModel() {		
	}
	
	public CollectorModel(String uuid) {
		setCollectorUUID(uuid);
	}
	
	@XmlAttribute(name = "name")
	public String getCollectorName() {
		return collectorName;
	}
	
	public void setCollectorName(String collectorName) {
		this.collectorName = collectorName;
	}

	@XmlAttribute(name = "id")
	public String getCollectorUUID() {
		return collectorUUID;
	}

	public void setCollectorUUID(String collectorUUID) {
		this.collectorUUID = collectorUUID;
	}
	
	public abstract Element toXml();
}
