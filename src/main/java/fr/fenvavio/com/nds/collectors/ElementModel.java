/*
 * Abstract serializable base for a monitored element, holding a display name, an alias, a UUID and
 * a collector type. With field access set to NONE, only the annotated getters become XML
 * attributes (display_name, alias, id), so JAXB does not write the collector type; subclasses
 * build their JDOM form in toXml().
 */
package fr.fenvavio.com.nds.collectors;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jdom2.Element;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
public abstract class ElementModel implements Serializable {	
	private static final long serialVersionUID = 7818515603838396650L;

	/* Types de collecteurs */
	public enum CollectorModelType {
		UNKNOWN, NAGIOS
	}
	
	/**
	 * Stays UNKNOWN after the no-argument constructor; only the two-argument constructor or a
	 * subclass can change it, since the setter is protected.
	 */
	private CollectorModelType elementType 		= CollectorModelType.UNKNOWN;
	protected String name;
	protected String alias;
	protected String elementUUID;
	
	public ElementModel() {
	}
	
	public ElementModel(CollectorModelType type, String uuid) {
		setElementUUID(uuid);
		setCollectorType(type);
	}
	
	@XmlAttribute(name = "display_name")
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@XmlAttribute
	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@XmlAttribute(name = "id")
	public String getElementUUID() {
		return elementUUID;
	}

	public void setElementUUID(String elementUUID) {
		this.elementUUID = elementUUID;
	}
	
	public abstract Element toXml();

	public CollectorModelType getCollectorType() {
		return elementType;
	}

	protected void setCollectorType(CollectorModelType elementType) {
		this.elementType = elementType;
	}

}
