/*
 * Host-level helpers: reverse DNS lookup, a reachability test that runs the system ping command,
 * and a JDOM summary of the OS, the Java runtime and the local host name.
 */
package fr.fenvavio.common;

import java.net.InetAddress;

import org.jdom2.Element;

public class OperatingSystem {

	/**
	 * Returns the input unchanged when the lookup throws; getCanonicalHostName itself returns the
	 * address text when no name is found.
	 */
	public static String getDnsReverse(String ip) {
		try {
			return InetAddress.getByName(ip).getCanonicalHostName();
		} catch (Exception e) {
			return ip;
		}
	}

	/**
	 * Sends one echo request per run and treats exit code 0 as reachable.
	 */
	public static boolean isReachableByPing(String host) {
		try{
			// host is passed as a single argument so it cannot add extra ones
			String[] cmd;
			// The os.name prefix picks the flags: -n for the count on Windows, and -c elsewhere,
			// with a one-second limit on Mac and Linux.
			if(System.getProperty("os.name").startsWith("Windows")) {   
				// For Windows
				cmd = new String[] {"ping", "-n", "1", String.valueOf(host)};
			} else if(System.getProperty("os.name").startsWith("Mac")){   
				// For Mac OS
				cmd = new String[] {"ping", "-c", "1", "-t", "1", String.valueOf(host)};
			} else {
				// For Linux
				cmd = new String[] {"ping", "-c", "1", "-w", "1", String.valueOf(host)};
			}
			// The command runs twice and only the exit code of the second run decides the result,
			// so a failed first ping does not count.
			Process myProcess = Runtime.getRuntime().exec(cmd);
			myProcess.waitFor();
			myProcess = Runtime.getRuntime().exec(cmd);
			myProcess.waitFor();
			if(myProcess.exitValue() == 0)
				return true;
			else
				return false;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The element always has these six children in this order; HostName is left empty when the
	 * local host cannot be resolved.
	 */
	public static Element getAllSystemInfo(String name) {
		Element root = new Element(name);
		root.addContent(new Element("OsName").setText(System.getProperty("os.name")));
		root.addContent(new Element("OsVersion").setText(System.getProperty("os.version")));
		root.addContent(new Element("OsArch").setText(System.getProperty("os.arch")));
		root.addContent(new Element("JavaVersion").setText(System.getProperty("java.version")));
		root.addContent(new Element("JavaVendor").setText(System.getProperty("java.vendor")));
		try {
			root.addContent(new Element("HostName").setText(InetAddress.getLocalHost().getHostName()));
		} catch (Exception e) {
			root.addContent(new Element("HostName"));
		}
		return root;
	}
}
