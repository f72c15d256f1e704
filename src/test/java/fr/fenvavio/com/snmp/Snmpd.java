/*
 * Runs an snmpd process with stubs/snmpd.conf on a given address and UDP port, waits until its log
 * shows it has started, and stops it on close; freePort finds a UDP port free on both loopback
 * addresses the tests use.
 */
package fr.fenvavio.com.snmp;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Test helper: Debian's snmpd with stubs/snmpd.conf on a loopback address and a free UDP port. */
public class Snmpd implements AutoCloseable {
	public final int port;
	private final Process process;

	public Snmpd(String address, int port) throws Exception {
		this.port = port;
		File dir = Files.createTempDirectory("snmpd").toFile();
		// -f keeps snmpd in the foreground so the Process can stop it, -Lo logs to standard
		// output, -C skips the default configuration files, -m "" loads no MIB modules, and -c
		// names the configuration to use.
		ProcessBuilder pb = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-m", "", "-c",
				new File("stubs/snmpd.conf").getAbsolutePath(), "udp:" + address + ":" + port);
		// Persistent state goes to a fresh temp directory, not the system one.
		pb.environment().put("SNMP_PERSISTENT_DIR", dir.getAbsolutePath());
		// Output and errors go to the log file polled below.
		pb.redirectErrorStream(true).redirectOutput(new File(dir, "log"));
		process = pb.start();
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms for the startup banner; gives up after 10 seconds or as soon as the
		// process has died.
		while (!new String(Files.readAllBytes(new File(dir, "log").toPath())).contains("NET-SNMP version")) {
			if (System.currentTimeMillis() > end || !process.isAlive())
				throw new IllegalStateException("snmpd did not start");
			Thread.sleep(50);
		}
	}

	/** A UDP port free on both 127.0.0.1 and 127.0.0.2. */
	public static int freePort() throws Exception {
		while (true) {
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
				int port = s.getLocalPort();
				try (DatagramSocket s2 = new DatagramSocket(port, InetAddress.getByName("127.0.0.2"))) {
					return port;
				} catch (Exception e) {
					// taken on 127.0.0.2, try another
				}
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Waits up to 5 seconds for the process to end after destroy.
		process.destroy();
		process.waitFor(5, TimeUnit.SECONDS);
	}
}
