/*
 * Stand-in for a Panasonic Lumix camera (a device) on 127.0.0.1: an HTTP server answering the access request
 * (/cam.cgi?mode=accctrl...; an unknown access id, or every request when told to refuse, gets 403), and a PTP/IP
 * responder: it acknowledges Init_Command and Init_Event (Init_Fail for a second client, or when told to refuse),
 * opens and closes sessions, takes each operation with its data phase, keeps the property values it is set to
 * (answering 0x2001, or 0x200A for an unknown property) and logs each operation with its parameters and data.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.LumixCamera [HTTP_PORT PTPIP_PORT]  (80 15740)
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class LumixCamera {
	static final Set<String> ACCESS_IDS = Set.of("CAMERA_1_ACCESS_ID", "CAMERA_2_ACCESS_ID", "CAMERA_3_ACCESS_ID");
	static final Set<Integer> PROPERTIES = Set.of(0x02000021, 0x02000031, 0x02000041, 0x02000051);
	public final List<String> log = new CopyOnWriteArrayList<>();
	public final Map<Integer, Long> properties = new ConcurrentHashMap<>();
	public volatile boolean refuseAccess, refuseInit;
	private final HttpServer http;
	private final ServerSocket ptpip;
	private volatile Socket client = null;
	private volatile boolean sessionOpen = false;

	public LumixCamera(int httpPort, int ptpipPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/cam.cgi", ex -> {
			String query = ex.getRequestURI().getQuery();
			log("access " + query);
			boolean known = query != null && ACCESS_IDS.stream().anyMatch(id -> query.contains("value=" + id + "&"));
			byte[] answer = (refuseAccess || !known ? "err_reject" : "ok,LUMIX-STUB,remote").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(refuseAccess || !known ? 403 : 200, answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
		});
		http.start();
		ptpip = Loopback.serve(ptpipPort, "127.0.0.1", "LumixCamera PTP/IP", this::serve);
	}

	private void log(String line) {
		log.add(line);
		System.out.println("LumixCamera " + line);
	}

	public void stop() throws IOException {
		http.stop(0);
		ptpip.close();
		if (client != null)
			client.close();
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void send(Socket s, int type, ByteBuffer payload) throws IOException {
		byte[] p = payload.array();
		s.getOutputStream().write(le(8 + p.length).putInt(8 + p.length).putInt(type).put(p).array());
		s.getOutputStream().flush();
	}

	static ByteBuffer receive(DataInputStream in) throws IOException {
		byte[] header = new byte[8];
		in.readFully(header);
		ByteBuffer h = le(8).put(header).flip();
		byte[] body = new byte[h.getInt() - 8];
		in.readFully(body);
		return le(4 + body.length).putInt(h.getInt()).put(body).flip();
	}

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			ByteBuffer first = receive(in);
			int type = first.getInt();
			if (type == 3) { // Init_Event_Request
				log("Init_Event connection " + first.getInt());
				// Only the acknowledgement is ever sent on the event connection: no event packet
				// follows, whatever the operations on the command connection, while a camera
				// reports its events there.
				send(s, 4, le(0));
				while (in.read() >= 0) {
					// events are not used
				}
				return;
			}
			if (type != 1)
				return;
			byte[] guid = new byte[16];
			first.get(guid);
			StringBuilder name = new StringBuilder();
			for (char c; (c = first.getChar()) != 0;)
				name.append(c);
			int version = first.getInt();
			log("Init_Command " + name + " version " + (version >> 16) + "." + (version & 0xffff));
			if (refuseInit || client != null) {
				send(s, 5, le(4).putInt(1));
				return;
			}
			client = s;
			byte[] responder = ("LumixStub\0").getBytes(StandardCharsets.UTF_16LE);
			send(s, 2, le(4 + 16 + responder.length + 4).putInt(1).put(new byte[16]).put(responder).putInt(1 << 16));
			while (true) {
				ByteBuffer request = receive(in);
				if (request.getInt() != 6)
					continue;
				int phase = request.getInt();
				int opcode = request.getShort() & 0xffff;
				int tid = request.getInt();
				StringBuilder params = new StringBuilder();
				int firstParam = 0;
				for (int i = 0; request.remaining() >= 4; i++) {
					int p = request.getInt();
					if (i == 0)
						firstParam = p;
					params.append(params.length() > 0 ? "," : "").append(String.format("0x%x", p));
				}
				byte[] data = new byte[0];
				if (phase == 2) {
					ByteBuffer packet;
					do {
						packet = receive(in);
						int t = packet.getInt();
						if (t == 10 || t == 12) {
							packet.getInt();
							byte[] chunk = new byte[packet.remaining()];
							packet.get(chunk);
							byte[] all = new byte[data.length + chunk.length];
							System.arraycopy(data, 0, all, 0, data.length);
							System.arraycopy(chunk, 0, all, data.length, chunk.length);
							data = all;
						}
						packet.rewind();
					} while (packet.getInt() != 12);
				}
				int code = answer(opcode, firstParam, data);
				log(String.format("op 0x%04x tid %d params [%s] data [%s] -> 0x%04x", opcode, tid, params, hex(data), code));
				// The response carries no parameters and no data phase ever goes back to the
				// client, so an operation that would read data from a camera gets only the
				// response code here.
				send(s, 7, le(6).putShort((short) code).putInt(tid));
			}
		} catch (IOException e) {
			// client gone
		} finally {
			if (client == s) {
				client = null;
				sessionOpen = false;
			}
		}
	}

	private int answer(int opcode, int param, byte[] data) {
		if (opcode == 0x1002) {
			if (sessionOpen)
				return 0x201E;
			sessionOpen = true;
			return 0x2001;
		}
		if (!sessionOpen)
			return 0x2003;
		switch (opcode) {
		case 0x1003:
			sessionOpen = false;
			return 0x2001;
		case 0x9403: {
			ByteBuffer d = le(data.length).put(data).flip();
			int property = d.getInt(), size = d.getInt();
			if (!PROPERTIES.contains(property) || property != param)
				return 0x200A;
			properties.put(property, size == 2 ? d.getShort() & 0xffffL : d.getInt() & 0xffffffffL);
			return 0x2001;
		}
		case 0x9405: case 0x9410: case 0x9416:
			return 0x2001;
		// Any opcode not handled above gets 0x2005 and changes nothing; 0x9405, 0x9410 and 0x9416
		// get 0x2001, but their parameters and data are only logged, never acted on.
		default:
			return 0x2005;
		}
	}

	public static void main(String[] args) throws Exception {
		new LumixCamera(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 15740);
		System.out.println("LumixCamera listening on 127.0.0.1 (HTTP and PTP/IP)");
	}
}
