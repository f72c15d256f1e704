/*
 * Nagios host group model whose XML form is a bare hostgroup element carrying only the id, name
 * and alias attributes written by the parent class, with no child content.
 */
package fr.fenvavio.com.nds.collectors.nagios;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jdom2.Element;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
public class NagiosHostGroupModel extends NagiosElementModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public NagiosHostGroupModel() {
	}

	public NagiosHostGroupModel(String uuid) {
		super(uuid);
	}

	@Override
	public Element toXml() {
		Element xml = new Element("hostgroup");
		super.addToXml(xml);
		return xml;
	}
}
