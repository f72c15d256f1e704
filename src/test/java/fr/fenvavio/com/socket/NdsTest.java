/*
 * Exercises the NDS socket layer: SSLServer and SSLClient with compression, object streams, file
 * transfer and timeouts; SimpleSSLClient and NdsClientTester run as separate JVMs against an
 * NdsServer; NVServerAPI status events; a multicast CSV exchange; protocol request handlers;
 * SupElementUUID parsing; and XML output of monitoring models. A PKCS12 keystore made once by
 * keytool serves every TLS endpoint, and freePort picks a port before each server starts. The
 * multicast test runs this class's own main inside a private network namespace.
 */
package fr.fenvavio.com.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.fenvavio.com.dronetrack.TagLocationModel;
import fr.fenvavio.com.nds.api.NVServerAPI;
import fr.fenvavio.com.nds.collectors.nagios.NagiosHostGroupModel;
import fr.fenvavio.com.nds.collectors.nagios.NagiosHostModel;
import fr.fenvavio.com.nds.collectors.nagios.NagiosInstanceModel;
import fr.fenvavio.com.nds.collectors.nagios.NagiosServiceModel;
import fr.fenvavio.com.nds.messages.HeartBeatEvent;
import fr.fenvavio.com.nds.messages.NDSMessage;
import fr.fenvavio.com.protocols.NDSCollectorProtocol;
import fr.fenvavio.com.protocols.NDSPlayerProtocol;
import fr.fenvavio.com.protocols.SupElementUUID;
import fr.fenvavio.common.ServerConfiguration;
import stubs.NdsServer;

class NdsTest {
	/**
	 * Used as keystore, key and trust store password alike.
	 */
	static final String PASS = "changeit";
	static File keystore;
	/**
	 * The test JVM's classpath, passed to child JVMs so they load the same classes.
	 */
	static final String CP = System.getProperty("java.class.path");

	@BeforeAll
	static void makeKeystore() throws Exception {
		keystore = new File("target/nds-test.p12");
		// keytool -genkeypair fails if the alias already exists, so a keystore from an earlier run
		// is removed first.
		keystore.delete();
		// RSA 2048-bit key, subject CN=localhost, valid for 2 days.
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "nds", "-keyalg", "RSA", "-keysize", "2048",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASS, "-keypass", PASS,
				"-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * Returns a TCP port that was free at the time; the socket closes before return so a server
	 * can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Starts main in a child JVM with the same classpath, with standard error merged into standard
	 * output.
	 */
	static Process java(String main, String... args) throws Exception {
		List<String> cmd = new java.util.ArrayList<>(List.of("java", "-cp", CP, main));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	@Test
	void simpleSslClientExitCodes() throws Exception {
		// Two free ports: one for a server that accepts the login and one for a server set to
		// refuse it.
		int ok = freePort(), refusing = freePort();
		NdsServer server = new NdsServer(ok, keystore.getPath(), PASS, false);
		NdsServer refuser = new NdsServer(refusing, keystore.getPath(), PASS, true);
		try {
			// Exit codes: 0 when the service answers correctly, 1 on an invalid reply, 2 when
			// nothing listens.
			Process p = java("fr.fenvavio.com.socket.SimpleSSLClient", "127.0.0.1", "" + ok);
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertTrue(new String(p.getInputStream().readAllBytes()).contains("Test du service NDS OK"));
			assertEquals(0, p.exitValue());
			// The second logged line is the authentication request sent by the client.
			assertTrue(server.log.get(1).startsWith("AUTH SOT\";\"TYPE=AUTH\";\"MACADDRESS=UUID_NDS_TESTER"));

			p = java("fr.fenvavio.com.socket.SimpleSSLClient", "127.0.0.1", "" + refusing);
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertTrue(new String(p.getInputStream().readAllBytes()).contains("Message de retour invalid - verifier NAS"));
			assertEquals(1, p.exitValue());

			p = java("fr.fenvavio.com.socket.SimpleSSLClient", "127.0.0.1", "" + freePort());
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertEquals(2, p.exitValue());
		} finally {
			server.close();
			refuser.close();
		}
	}

	@Test
	void ndsClientTesterRound() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// A private HOME whose sound configuration sends the default output to a null device, so
		// playback needs no audio hardware.
		Files.writeString(new File(home, ".asoundrc").toPath(), "pcm.!default { type null }\n");
		File wav = new File(home, "notification.wav");
		// 8 kHz, 16-bit, mono, signed, little-endian: 1600 bytes make 800 two-byte frames, 0.1
		// seconds of silence.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		byte[] silence = new byte[1600];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 800), AudioFileFormat.Type.WAVE, wav);
		int port = freePort();
		NdsServer server = new NdsServer(port, keystore.getPath(), PASS, false);
		// The nds.sound property gives the tester the path of that sound file.
		ProcessBuilder pb = new ProcessBuilder("java", "-Dnds.sound=" + wav, "-cp", CP,
				"fr.fenvavio.com.socket.NdsClientTester", "127.0.0.1", "" + port).redirectErrorStream(true);
		pb.environment().put("HOME", home.getPath());
		Process p = pb.start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Output is read on another thread so the 40-second get below bounds the wait.
			CompletableFuture<String> lines = CompletableFuture.supplyAsync(() -> {
				StringBuilder sb = new StringBuilder();
				try {
					String line;
					while ((line = out.readLine()) != null) {
						sb.append(line).append('\n');
						// Closing the server once test 1 passes makes test 2 fail, which ends the
						// reading.
						if (line.contains("Test n°1 : true"))
							server.close();
						if (line.contains("Test n°2 : false"))
							break;
					}
				} catch (Exception e) {
					sb.append(e);
				}
				return sb.toString();
			});
			String text = lines.get(40, TimeUnit.SECONDS);
			assertTrue(text.contains("Test n°1 : true"), text);
			assertTrue(text.contains("Test n°2 : false"), text);
		} finally {
			// The tester is killed whatever happened, and the server close is repeated in case the
			// reader never reached test 1.
			p.destroyForcibly();
			server.close();
		}
	}

	@Test
	void nvServerApiGetsBothStatusEvents() throws Exception {
		int port = freePort();
		NdsServer server = new NdsServer(port, keystore.getPath(), PASS, false);
		// A concurrent map because the listener may be called from a thread other than the test's.
		Map<String, Object> events = new ConcurrentHashMap<>();
		try {
			NVServerAPI api = new NVServerAPI(keystore.getPath(), PASS, PASS, "127.0.0.1", port, "operator", "");
			api.addStatusChangeListener((PropertyChangeEvent e) -> events.put(e.getPropertyName(), e.getNewValue()));
			// Waits up to 15 seconds, in 50 ms steps, for both property names to arrive.
			long end = System.currentTimeMillis() + 15000;
			while (events.size() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(((HashMap<?, ?>) events.get("clientsStatusUpdate")).containsKey("player-1"));
			assertTrue(((HashMap<?, ?>) events.get("collectorsStatusUpdate")).containsKey("nagios-1"));
			// The server logs the type 40 request first, then the heartbeat it echoed.
			assertEquals("TYPE=40", server.log.get(0));
			assertEquals("echoed HEARTBEAT", server.log.get(1));
		} finally {
			server.close();
		}
	}

	@Test
	void compressedMessageObjectAndFileOverTls() throws Exception {
		int port = freePort();
		SSLServer server = new SSLServer(port, 10000, keystore.getPath(), PASS, PASS, true);
		File sent = File.createTempFile("send", ".bin"), received = File.createTempFile("recv", ".bin");
		byte[] data = new byte[50000];
		// Values 0 to 250 repeating, so a byte lost, doubled or reordered changes the result.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		Files.write(sent.toPath(), data);
		// Server side on another thread: accept, enable compression, read one message, write a
		// HeartBeatEvent object, then receive a file of known length.
		CompletableFuture<String> side = CompletableFuture.supplyAsync(() -> {
			try {
				SSLServerClient c = server.accept();
				c.enableCompression(true);
				String message = c.read();
				c.write(new HeartBeatEvent());
				c.receiveFile(received.getPath(), data.length);
				c.close();
				return message;
			} catch (Exception e) {
				// Failures come back as text so the equality check below shows them.
				return e.toString();
			}
		});
		SSLClient client = new SSLClient();
		// The client connects without a keystore.
		assertTrue(client.connect(null, null, null, "127.0.0.1", port, 10000, true));
		client.write("hello NDS", true);
		// The object written by the server arrives as an NDSMessage of type HEARTBEAT.
		assertEquals(NDSMessage.NDSMessageType.HEARTBEAT, ((NDSMessage) client.readObject()).getType());
		client.sendFile(sent);
		assertEquals("hello NDS", side.get(20, TimeUnit.SECONDS));
		client.close();
		server.close();
		// Checked only after both ends are closed.
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		// An octet of 256 is out of range; asBytes turns dotted text into four bytes.
		assertFalse(IPAddress.validateIPv4("256.1.1.1"));
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, IPAddress.asBytes("127.0.0.1"));
	}

	@Test
	void compressedMessagesBackToBackTimeoutsAndObjectsOverClientAuth() throws Exception {
		int port = freePort();
		// This server asks for a client certificate, so the client below presents the keystore.
		SSLServer server = new SSLServer(port, 10000, keystore.getPath(), PASS, PASS, true, false, true);
		File empty = File.createTempFile("empty", ".bin");
		CountDownLatch timedOut = new CountDownLatch(1);
		CompletableFuture<String> side = CompletableFuture.supplyAsync(() -> {
			try {
				SSLServerClient c = server.accept();
				c.enableCompression(true);
				// Two messages are read back to back from one write.
				String both = c.read() + "|" + c.read();
				// A zero-length file must be received without waiting for data.
				c.receiveFile(empty.getPath(), 0);
				// The server waits until the client has seen its timeout before writing.
				timedOut.await(10, TimeUnit.SECONDS);
				c.write((Object) new java.awt.Point(1, 2));
				c.read();
				return both;
			} catch (Exception e) {
				return e.toString();
			}
		});
		SSLClient client = new SSLClient();
		try {
			assertTrue(client.connect(keystore.getPath(), PASS, PASS, "127.0.0.1", port, 10000));
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			for (String message : List.of("élan", "café ✓")) {
				// Each message becomes its own complete zlib stream; both streams are concatenated
				// and sent in a single write, so the reader must split them.
				DeflaterOutputStream deflater = new DeflaterOutputStream(both);
				deflater.write(message.getBytes(StandardCharsets.UTF_8));
				deflater.finish();
			}
			client.write(both.toByteArray());
			client.sendFile(empty);
			// read(300) gives up after 300 ms with nothing to read.
			assertThrows(SocketTimeoutException.class, () -> client.read(300));
			// The per-call timeout is not kept: the socket is back at its 10000 ms setting.
			assertEquals(10000, client.get_socket().getSoTimeout());
			timedOut.countDown();
			// A serialized java.awt.Point is refused when read as an object.
			assertThrows(InvalidClassException.class, client::readObject);
			// Unblocks the server's last read so its task can complete.
			client.write("end", true);
			assertEquals("élan|café ✓", side.get(20, TimeUnit.SECONDS));
			assertEquals(0, empty.length());
			// MyMulticastSocket's deserialize refuses the same class.
			assertThrows(InvalidClassException.class, () -> MyMulticastSocket.deserialize(MyMulticastSocket.serialize(new java.awt.Point())));
		} finally {
			client.close();
			server.close();
		}
	}

	/** Runs inside the network namespace of multicastCsvIntoTagLocation: sends a location CSV and prints what came back. */
	public static void main(String[] args) throws Exception {
		MyMulticastSocket socket = new MyMulticastSocket("239.1.2.3", 45678, 5000);
		socket.send("1700000000,1700000001,tag-7,Drone 7,1,0,z1;z2,Zone 1;Zone 2,1.5,2.5,3.5,0.9,area-1,Area One");
		TagLocationModel tlm = TagLocationModel.fromNDSCSV(socket.receive());
		System.out.println(tlm.getTagName() + "|" + tlm.getTrackingAreaName() + "|" + tlm.isVisible());
		socket.leave();
	}

	@Test
	void multicastCsvIntoTagLocation() throws Exception {
		Process p = new ProcessBuilder("unshare", "-n", "sh", "-c",
				"ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec java -cp '"
						+ CP + "' " + NdsTest.class.getName()).redirectErrorStream(true).start();
		// Output is read only after the child exits, within 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out.contains("Drone 7|Area One|true"), out);
	}

	@Test
	void protocolHandlersAnswerTheirRequests() {
		ServerConfiguration conf = new ServerConfiguration();
		NDSCollectorProtocol collector = new NDSCollectorProtocol(conf);
		Element info = new Element("nds").setAttribute("type", "request").setAttribute("request", "system information");
		// manageRequest fills the request element in place with device and environment children.
		collector.manageRequest(info);
		assertNotNull(info.getChild("Device").getChild("NetworkInterfaces"));
		assertEquals(System.getProperty("os.arch"), info.getChild("Environment").getChildText("OsArch"));
		Element set = new Element("nds").setAttribute("type", "request").setAttribute("request", "set config");
		set.addContent(new Element("player").setAttribute("name", "p1"));
		// Set and get use separate handler instances over the same configuration, so the stored
		// player is found through conf.
		new NDSPlayerProtocol(conf).manageRequest(set);
		Element get = new NDSPlayerProtocol(conf).manageRequest(new Element("nds").setAttribute("type", "request").setAttribute("request", "get config"));
		assertEquals("p1", get.getChildren().get(0).getChild("player").getAttributeValue("name"));
	}

	@Test
	void supElementUuidRoundTrip() {
		// Five parts give a metric UUID, four a service, three a host group; parsing the text back
		// recovers each part.
		SupElementUUID metric = new SupElementUUID("nagios", "1", "sw-1", "ping", "rta");
		SupElementUUID back = new SupElementUUID(metric.getUuid());
		assertTrue(back.isValid());
		assertEquals(SupElementUUID.SupType.METRIC, back.getType());
		assertEquals("sw-1", back.getName());
		assertEquals("ping", back.getServiceName());
		assertEquals("rta", back.getMetricName());
		SupElementUUID service = new SupElementUUID(new SupElementUUID("nagios", "1", "sw-1", "ping").getUuid());
		assertEquals(SupElementUUID.SupType.SERVICE, service.getType());
		// Text in the Host form parses directly, and text in no known form is invalid.
		assertEquals(SupElementUUID.SupType.HOST, new SupElementUUID("nagios-1-Host-sw-1").getType());
		assertEquals(SupElementUUID.SupType.HOSTGROUP, new SupElementUUID(new SupElementUUID("nagios", "1", "core").getUuid()).getType());
		assertFalse(new SupElementUUID("garbage").isValid());
	}

	@Test
	void nagiosInstanceToXml() {
		NagiosInstanceModel instance = new NagiosInstanceModel("nagios-1");
		instance.setName("Nagios");
		instance.setAlias("main");
		instance.setProgram_start_time(new java.util.Date(0));
		instance.setStatus_update_time(new java.util.Date(0));
		NagiosHostModel host = new NagiosHostModel("nagios-1-Host-sw-1");
		host.setName("sw-1");
		host.setAlias("switch");
		NagiosServiceModel service = new NagiosServiceModel("nagios-1-Host-sw-1-Svc-ping");
		service.setName("ping");
		service.setAlias("Ping");
		host.getServices().put(service.getElementUUID(), service);
		NagiosHostGroupModel group = new NagiosHostGroupModel("nagios-1-Hostgroup-core");
		group.setName("core");
		group.setAlias("Core");
		instance.setHostsValues(List.of(host));
		instance.setHostgroupsValues(List.of(group));
		service.setLast_time_ok(new java.util.Date(0));
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The default zone is moved to Europe/Paris only for toXml and restored in finally, so
		// other tests keep theirs.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
		Element xml;
		try {
			xml = instance.toXml();
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
		// Epoch 0 would read 01:00:00 in Paris at the time; 00:00:00 GMT shows dates are written
		// in GMT whatever the default zone.
		assertEquals("1970-01-01 00:00:00 GMT", xml.getAttributeValue("program_start_time"));
		assertEquals("1970-01-01 00:00:00 GMT", xml.getChild("host").getChild("service").getAttributeValue("last_time_ok"));
		assertEquals("core", xml.getChild("hostgroup").getAttributeValue("name"));
		assertEquals("nagios-1-Host-sw-1", xml.getChild("host").getAttributeValue("id"));
		assertEquals("Ping", xml.getChild("host").getChild("service").getAttributeValue("alias"));
		// A flag that was never set comes out as "false".
		assertEquals("false", xml.getChild("host").getChild("service").getAttributeValue("obsess_over_service"));
	}
}
