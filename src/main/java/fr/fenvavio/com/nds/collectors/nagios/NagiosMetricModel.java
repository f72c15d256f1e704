/*
 * Holds one performance metric, with its name, unit, value and its warning, critical, minimum and
 * maximum levels. It is output in two shapes: JAXB writes the value as element text and the rest
 * as attributes, while toXml builds a JDOM metric element holding every field, value included, as
 * an attribute. Numeric fields read 0.0 until set.
 */
package fr.fenvavio.com.nds.collectors.nagios;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import org.jdom2.Element;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
public class NagiosMetricModel implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String unit;

	protected double value;
	protected double warning;
	protected double critical;
	protected double minimum;
	protected double maximum;

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlValue
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@XmlAttribute
	public double getWarning() {
		return warning;
	}

	public void setWarning(double warning) {
		this.warning = warning;
	}

	@XmlAttribute
	public double getCritical() {
		return critical;
	}

	public void setCritical(double critical) {
		this.critical = critical;
	}

	@XmlAttribute
	public double getMinimum() {
		return minimum;
	}

	public void setMinimum(double minimum) {
		this.minimum = minimum;
	}

	@XmlAttribute
	public double getMaximum() {
		return maximum;
	}

	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}

	@XmlAttribute
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Element toXml() {
		Element xml = new Element("metric");
		// Double.toString writes an unset level as "0.0" and switches to exponent form from ten
		// million up, e.g. 15000000 becomes "1.5E7", so readers must parse Java double notation.
		xml.setAttribute("minimum", Double.toString(minimum));
		xml.setAttribute("maximum", Double.toString(maximum));
		xml.setAttribute("warning", Double.toString(warning));
		xml.setAttribute("critical", Double.toString(critical));
		xml.setAttribute("value", Double.toString(value));
		xml.setAttribute("name", name);
		xml.setAttribute("unit", unit);
		return xml;
	}
}
