/*
 * Parses XML text into a JDOM root element and renders elements as indented text.
 */
package fr.fenvavio.common;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Xml2Utils {

	/**
	 * The root stays attached to its parsed Document; malformed text throws JDOMException.
	 */
	public static Element getRootElement(String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	public static String toString(Element element) {
		// The pretty format indents nested elements and trims whitespace in text.
		return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
	}

	public static void print(Element element) {
		System.out.println(toString(element));
	}
}
