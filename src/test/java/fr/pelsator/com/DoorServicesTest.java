/*
 * Exercises the door-control web services end to end on loopback. The ACU tests drive an
 * in-process SNMP agent both directly and through a published SOAP endpoint. The OPC UA test
 * drives a stub server holding two sites, and one test launches both service mains as child JVMs
 * to check HTTP Basic authentication on their WSDL. Settings reach the services through system
 * properties, which each test clears in finally so that later tests do not see them.
 */
package fr.pelsator.com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.Test;

import fr.fenvavio.com.snmp.Snmpd;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.pelsator.com.ACU.ACU2WS;
import fr.pelsator.com.ACU.ACUWebservice;
import fr.pelsator.com.OPCUA.OPCUA2WS;
import fr.pelsator.com.OPCUA.OPCUAWebservice;
import fr.pelsator.com.OPCUA.OpcuaClient;
import stubs.OpcUaDoorServer;

class DoorServicesTest {

	/**
	 * Binds port 0 to learn a free port and closes it so the caller can bind that port next.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Builds a bare SOAP 1.1 envelope by hand, with positional arg0..argN elements in the service
	 * namespace. Values are appended raw, without XML escaping. The request is posted and the open
	 * connection is returned so the caller can read the status and the body.
	 */
	static HttpURLConnection soap(String url, String operation, String... args) throws Exception {
		StringBuilder body = new StringBuilder("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:")
				.append(operation).append(" xmlns:ns=\"http://ACU.com.pelsator.fr/\">");
		for (int i = 0; i < args.length; i++)
			body.append("<arg").append(i).append('>').append(args[i]).append("</arg").append(i).append('>');
		body.append("</ns:").append(operation).append("></S:Body></S:Envelope>");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	@Test
	void acuOpensAndReadsTheDoor() throws Exception {
		int port = Snmpd.freePort();
		try (Snmpd agent = new Snmpd("127.0.0.1", port)) {
			ACUWebservice acu = new ACUWebservice();
			// Writes go through the "private" community and reads through "public"; after the
			// open, the agent reports the door as 1.
			assertEquals("1", acu.openDoorByIp("127.0.0.1", port, 2, "private"));
			assertEquals("1", acu.getDoorStatusByIp("127.0.0.1", port, 2, "public"));
			// Sets the door value back to 0 straight through SNMP, so the status read by site name
			// below must see "0".
			assertTrue(new SnmpClient("udp:127.0.0.1/" + port, "private", 2, null).set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "0"));
			// The site-name methods pick up acu.host and acu.port, which point them at the local
			// agent here.
			System.setProperty("acu.host", "127.0.0.1");
			System.setProperty("acu.port", "" + port);
			try {
				assertEquals("0", acu.getDoorStatus("SEQ-SITE-VMSON"));
				assertEquals("1", acu.openDoor("SEQ-SITE-VMSON"));
				assertTrue(acu.isAcuReachable("SEQ-SITE-VMSON"));
			} finally {
				System.clearProperty("acu.host");
				System.clearProperty("acu.port");
			}
			assertTrue(acu.isAcuReachableByIp("127.0.0.1"));
		}
	}

	@Test
	void publishedAcuServiceAnswersAndFaults() throws Exception {
		String url = "http://127.0.0.1:" + freePort() + "/acu";
		Endpoint endpoint = Endpoint.publish(url, new ACUWebservice());
		try {
			HttpURLConnection wsdl = (HttpURLConnection) new URL(url + "?wsdl").openConnection();
			assertTrue(new String(wsdl.getInputStream().readAllBytes()).contains("getDoorStatusByIp"));
			long t = System.currentTimeMillis();
			// No agent listens on a freshly picked port, so the call must end in HTTP 500 with a
			// SOAP fault. The timing check requires it to give up within 10 seconds.
			HttpURLConnection call = soap(url, "getDoorStatusByIp", "127.0.0.1", "" + Snmpd.freePort(), "2", "public");
			assertEquals(500, call.getResponseCode());
			String fault = new String(call.getErrorStream().readAllBytes());
			assertTrue(fault.contains("Fault") && fault.contains("No response from the server"), fault);
			assertTrue(System.currentTimeMillis() - t < 10000);
			HttpURLConnection ping = soap(url, "isAcuReachableByIp", "127.0.0.1");
			assertTrue(new String(ping.getInputStream().readAllBytes()).contains("<return>true</return>"));
		} finally {
			endpoint.stop();
		}
	}

	static int wsdlStatus(String url, String credentials) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "?wsdl").openConnection();
		// Basic credentials are the base64 of "user:password" in UTF-8.
		if (credentials != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return c.getResponseCode();
	}

	@Test
	void publishedServicesAskForTheirCredentials() throws Exception {
		String cp = System.getProperty("java.class.path");
		Process acu = new ProcessBuilder("java", "-Dacu.wspassword=door", "-cp", cp, ACU2WS.class.getName()).start();
		Process opcua = new ProcessBuilder("java", "-Dopcua.wspassword=door", "-cp", cp, OPCUA2WS.class.getName()).start();
		try {
			// The two mains listen on ports 1234 and 1235 in this test. A ConnectException means
			// the child JVM is still starting, so the request is retried every 200 ms for up to 30
			// seconds until an unauthenticated request gets 401.
			for (String url : List.of("http://127.0.0.1:1234/acu", "http://127.0.0.1:1235/opcua")) {
				long end = System.currentTimeMillis() + 30000;
				while (System.currentTimeMillis() < end) {
					try {
						assertEquals(401, wsdlStatus(url, null));
						break;
					} catch (java.net.ConnectException e) {
						Thread.sleep(200);
					}
				}
				// A wrong password must still get 401, while the password given through the -D
				// property gets 200.
				assertEquals(401, wsdlStatus(url, "operator:wrong"));
				assertEquals(200, wsdlStatus(url, "operator:door"));
			}
		} finally {
			acu.destroy();
			opcua.destroy();
		}
	}

	@Test
	void opcuaServiceBrowsesOpensAndReads() throws Exception {
		int port = freePort();
		OpcUaDoorServer server = new OpcUaDoorServer(port, List.of("SITE-A", "SITE-B"));
		System.setProperty("opcua.url", "opc.tcp://127.0.0.1:" + port + "/");
		try {
			OPCUAWebservice ws = new OPCUAWebservice();
			// browse returns one site per line in no fixed order, so the lines are sorted before
			// comparing.
			assertEquals(List.of("SITE-A", "SITE-B"), List.of(ws.browse().split("\n")).stream().sorted().toList());
			assertEquals("0", ws.getDoorStatus("SITE-A"));
			ws.openDoor("SITE-A");
			assertEquals("1", ws.getDoorStatus("SITE-A"));
			assertEquals("0", ws.getDoorStatus("SITE-B"));
			// An unknown site name raises IllegalStateException instead of being ignored.
			assertThrows(IllegalStateException.class, () -> ws.openDoor("SITE-Z"));

			Process p = new ProcessBuilder("java", "-Dopcua.url=opc.tcp://127.0.0.1:" + port + "/", "-cp",
					System.getProperty("java.class.path"), OpcuaClient.class.getName()).redirectErrorStream(true).start();
			// The output is read to the end before waitFor so the child cannot block on a full
			// pipe.
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			// Each site's I1 node must appear on a line of its own in the client's output.
			assertTrue(out.contains("\nSITE-A.I1\n") && out.contains("\nSITE-B.I1\n"), out);
			assertEquals(0, p.exitValue());
		} finally {
			System.clearProperty("opcua.url");
			server.stop();
		}
	}
}
