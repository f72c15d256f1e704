/*
 * Holds one configuration element and clones it on every read and write under the object lock, so
 * callers never share the stored tree.
 */
package fr.fenvavio.common;

import org.jdom2.Element;

public class ServerConfiguration {

	private Element config = new Element("Configuration");

	public synchronized Element getConfig() {
		return config.clone();
	}

	public synchronized void setConfig(Element config) {
		this.config = config.clone();
	}
}
