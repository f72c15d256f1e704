/*
 * Stand-in for a Blackmagic HyperDeck Studio Mini (a device): a TCP server speaking the deck's Ethernet protocol
 * (text lines; replies "NNN title" or blocks "NNN title:" + "key: value" lines + a blank line, CRLF) for what the
 * client sends: connection info on accept, device / slot / transport / clips / remote / configuration info, disk
 * list, transport commands that change its state and send an asynchronous 508 transport info (a stop while stopped
 * changes nothing and sends none), the two-step
 * format with a token, quit; anything else is "100 syntax error". Told to, it answers a version 2 "clips get"
 * with 101 so that the client falls back to version 1.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.HyperDeckServer PORT [v1]
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HyperDeckServer {
	public final List<String> log = new CopyOnWriteArrayList<>();
	public final List<String> clips = new CopyOnWriteArrayList<>(List.of("Intro.mov", "Interview.mov"));
	public volatile boolean clipsV1Only;
	public volatile String status = "stopped";
	public volatile int clipId = 1, speed = 0, activeSlot = 1;
	public volatile String formatToken = null;
	public volatile boolean formatted = false;
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	public HyperDeckServer(int port, boolean clipsV1Only) throws Exception {
		this.clipsV1Only = clipsV1Only;
		server = Loopback.serve(port, "127.0.0.1", "HyperDeckServer", this::serve);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Stops listening and drops every client, as a deck that is switched off. */
	public void close() throws Exception {
		server.close();
		for (Socket s : clients)
			s.close();
	}

	private void serve(Socket s) {
		clients.add(s);
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			if (server.isClosed()) // accepted just before close(): dropped like the others
				return;
			OutputStream out = s.getOutputStream();
			send(out, block("500 connection info", "protocol version: 1.11", "model: HyperDeck Studio Mini"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				log.add(line);
				System.out.println("HyperDeckServer <- " + line);
				if (line.equals("quit"))
					return;
				for (String reply : answer(line))
					send(out, reply);
			}
		} catch (Exception e) {
			// client gone
		} finally {
			clients.remove(s);
		}
	}

	private static synchronized void send(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String block(String title, String... lines) {
		StringBuilder sb = new StringBuilder(title).append(":\r\n");
		for (String l : lines)
			sb.append(l).append("\r\n");
		return sb.append("\r\n").toString();
	}

	private String transportInfo(String code) {
		return block(code + " transport info", "status: " + status, "speed: " + speed, "slot id: " + activeSlot,
				"clip id: " + clipId, "single clip: false", "display timecode: 00:00:01:00", "timecode: 00:00:01:00",
				"video format: 1080i50", "loop: false", "timeline: 0", "input video format: 1080i50", "reference locked: true");
	}

	private String clipsInfo(int version) {
		List<String> lines = new ArrayList<>();
		lines.add("clip count: " + clips.size());
		for (int i = 0; i < clips.size(); i++)
			lines.add((i + 1) + ": " + (version >= 2 ? "00:00:00:00 00:00:10:00 " + clips.get(i) : clips.get(i) + " 00:00:00:00 00:00:10:00"));
		return block("205 clips info", lines.toArray(new String[0]));
	}

	private String transport(String newStatus, int newSpeed) {
		status = newStatus;
		speed = newSpeed;
		return transportInfo("508");
	}

	private List<String> answer(String line) {
		String ok = "200 ok\r\n";
		String command = line.contains(":") ? line.substring(0, line.indexOf(':')) : line;
		switch (command) {
		case "notify": case "goto": case "jog": case "shuttle": case "playrange set": case "playrange clear": case "playrange":
		case "preview": case "watchdog": case "clips clear": case "clips add": case "ping":
			return List.of(ok);
		case "remote":
			return List.of(line.equals("remote") ? block("210 remote info", "enabled: true", "override: false") : ok);
		case "configuration":
			return List.of(line.equals("configuration") ? block("211 configuration", "video input: SDI", "audio input: embedded", "file format: QuickTimeProRes") : ok);
		case "device info":
			return List.of(block("204 device info", "protocol version: 1.11", "model: HyperDeck Studio Mini", "unique id: 7c2e0d021714",
					"slot count: 2", "software version: 8.1", "name: Stub Deck"));
		case "slot info": {
			int slot = line.matches(".*slot id: *\\d+") ? Integer.parseInt(line.replaceAll(".*slot id: *", "")) : activeSlot;
			return List.of(block("202 slot info", "slot id: " + slot, "status: mounted", "volume name: SD" + slot,
					"recording time: " + (slot == 1 ? 3600 : 1800), "video format: 1080i50", "blocked: false", "remaining size: 1000000"));
		}
		case "transport info":
			return List.of(transportInfo("208"));
		case "clips get":
			if (line.contains("version: 2"))
				return List.of(clipsV1Only ? "101 unsupported parameter\r\n" : clipsInfo(2));
			return List.of(clipsInfo(1));
		case "disk list":
			return List.of(block("206 disk list", "slot id: " + activeSlot, "1: Intro.mov QuickTimeProRes 1080i50 00:00:10:00"));
		case "record":
			if (line.startsWith("record: name: ")) {
				clips.add(line.substring("record: name: ".length()) + ".mov");
				clipId = clips.size();
			}
			return List.of(ok, transport("record", 0));
		case "stop":
			return status.equals("stopped") ? List.of(ok) : List.of(ok, transport("stopped", 0));
		case "play":
			if (line.matches(".*clip id: *\\d+.*"))
				clipId = Integer.parseInt(line.replaceAll(".*clip id: *(\\d+).*", "$1"));
			int newSpeed = line.matches(".*speed: *-?\\d+.*") ? Integer.parseInt(line.replaceAll(".*speed: *(-?\\d+).*", "$1")) : 100;
			return List.of(ok, transport("play", newSpeed));
		case "format":
			if (line.startsWith("format: prepare: ")) {
				formatToken = Long.toHexString(System.nanoTime());
				return List.of(block("216 format ready", formatToken));
			}
			if (line.startsWith("format: confirm: ") && formatToken != null && line.endsWith(formatToken)) {
				formatToken = null;
				formatted = true;
				clips.clear();
				return List.of(ok);
			}
			return List.of("100 syntax error\r\n");
		default:
			return List.of("100 syntax error\r\n");
		}
	}

	public static void main(String[] args) throws Exception {
		HyperDeckServer deck = new HyperDeckServer(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("v1"));
		System.out.println("HyperDeckServer listening on 127.0.0.1:" + deck.getPort());
		Thread.currentThread().join();
	}
}
