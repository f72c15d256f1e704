/*
 * Builds a JDOM element, named by the caller, describing the machine running this JVM: the
 * processor count and three memory figures from Runtime, then a NetworkInterfaces element with one
 * child per interface holding its name, MAC and IP addresses.
 */
package fr.fenvavio.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.jdom2.Element;

public class Device {

	public static Element getAllDeviceInfo(String name) {
		Element root = new Element(name);
		Runtime rt = Runtime.getRuntime();
		root.addContent(new Element("Processors").setText(String.valueOf(rt.availableProcessors())));
		root.addContent(new Element("MaxMemory").setText(String.valueOf(rt.maxMemory())));
		root.addContent(new Element("TotalMemory").setText(String.valueOf(rt.totalMemory())));
		root.addContent(new Element("FreeMemory").setText(String.valueOf(rt.freeMemory())));
		Element interfaces = new Element("NetworkInterfaces");
		// Any failure while listing interfaces is printed and swallowed; interfaces already added
		// stay, and the NetworkInterfaces element is still attached.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				Element itf = new Element("NetworkInterface").setAttribute("name", ni.getName());
				byte[] mac = ni.getHardwareAddress();
				// getHardwareAddress returns null when there is no address or it cannot be read,
				// and then no MAC element is written.
				if (mac != null) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac)
						sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
					itf.addContent(new Element("MAC").setText(sb.toString()));
				}
				for (InetAddress ia : Collections.list(ni.getInetAddresses()))
					itf.addContent(new Element("IP").setText(ia.getHostAddress()));
				interfaces.addContent(itf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		root.addContent(interfaces);
		return root;
	}
}
