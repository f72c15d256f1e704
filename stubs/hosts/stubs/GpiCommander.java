/*
 * Stand-in for an NDS GPI commander (a device): a TCP line server that keeps the state of each pin,
 * answers each "pin,True|False" line with one line telling the pin's new state, and logs the commands.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.GpiCommander ADDRESS PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GpiCommander {
	public final List<String> log = new CopyOnWriteArrayList<>();
	public final Map<Integer, Boolean> pins = new ConcurrentHashMap<>();
	private final ServerSocket server;
	private final String name;

	public GpiCommander(String address, int port) throws Exception {
		server = Loopback.serve(port, address, "GpiCommander " + address, this::serve);
		name = address;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				log.add(line);
				System.out.println("GpiCommander " + name + " <- " + line);
				String[] parts = line.trim().split(",");
				if (parts.length == 2 && parts[0].matches("\\d+") && parts[1].matches("True|False")) {
					int pin = Integer.parseInt(parts[0]);
					pins.put(pin, parts[1].equals("True"));
					out.println("GPI " + pin + " " + (pins.get(pin) ? "ON" : "OFF"));
				} else {
					out.println("ERROR unknown command " + line);
				}
			}
		} catch (Exception e) {
			// client gone
		}
	}

	public void close() throws Exception {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		GpiCommander g = new GpiCommander(args[0], Integer.parseInt(args[1]));
		System.out.println("GpiCommander listening on " + args[0] + ":" + g.getPort());
		Thread.currentThread().join();
	}
}
