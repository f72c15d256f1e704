/*
 * Checks the shared utilities: an XML tree written to text and parsed back keeps its attributes
 * and escaped text, reverse DNS and ping work on loopback, and the system and device info elements
 * match values read straight from the JVM.
 */
package fr.fenvavio.common;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class CommonTest {

	@Test
	void xmlWrittenIsParsedBack() throws Exception {
		Element root = new Element("calendar").setAttribute("id", "10");
		root.addContent(new Element("appt").setText("a & b"));
		// "a & b" only compares equal if the ampersand is escaped on writing and restored on
		// parsing.
		Element back = Xml2Utils.getRootElement(Xml2Utils.toString(root));
		assertEquals("10", back.getAttributeValue("id"));
		assertEquals("a & b", back.getChildText("appt"));
	}

	@Test
	void dnsReverseAndPing() {
		String name = OperatingSystem.getDnsReverse("127.0.0.1");
		// The expected name comes from the JDK's own loopback lookup, so the test holds whatever
		// the host calls itself.
		assertEquals(InetAddress.getLoopbackAddress().getCanonicalHostName(), name);
		assertTrue(OperatingSystem.isReachableByPing("127.0.0.1"));
		// Names under the .invalid domain never resolve, which covers the unresolvable-host case.
		assertFalse(OperatingSystem.isReachableByPing("no-such-host.invalid"));
	}

	@Test
	void systemAndDeviceInfo() {
		Element env = OperatingSystem.getAllSystemInfo("Environment");
		assertEquals("Environment", env.getName());
		assertEquals(System.getProperty("os.name"), env.getChildText("OsName"));
		assertEquals(System.getProperty("java.version"), env.getChildText("JavaVersion"));
		Element dev = Device.getAllDeviceInfo("Device");
		assertEquals("Device", dev.getName());
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), dev.getChildText("Processors"));
		// Passes if any listed interface has an IP child equal to 127.0.0.1.
		assertTrue(dev.getChild("NetworkInterfaces").getChildren().stream()
				.anyMatch(i -> i.getChildren("IP").stream().anyMatch(ip -> ip.getText().equals("127.0.0.1"))));
	}
}
