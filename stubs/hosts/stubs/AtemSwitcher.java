/*
 * Stand-in for a Blackmagic ATEM switcher (a device), over UDP on 127.0.0.1. It answers the client's hello in the
 * client's session, then switches to its own session and sends its state in reliable packets (firmware, product
 * name, input names, program and preview...), a keepalive every 500 ms, acknowledges what asks for it and logs every
 * command it receives (name and data). It applies and echoes what the client tracks: CPgI -> PrgI, CPvI -> PrvI,
 * DCut and DAut (the auto transition ends at once: both swap program and preview), CAuS -> AuxS, CKOn -> KeOn,
 * CDsL -> DskS, CCmd -> CCdP, CAMI -> AMIP (audio mix option and gain), CInL -> InPr (input names); and the media pool:
 * PLCK -> LKST locked, FTSD -> FTCD (chunk size, chunk count), more FTCD until all FTDa bytes are in,
 * FTFD -> FTDC when size and MD5 match (FTDE otherwise), LOCK -> LKST released. A disconnect ends the session.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.AtemSwitcher PORT
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.sollafen.blackmagic.BMPacket;

public class AtemSwitcher {
	public static final String PRODUCT = "ATEM Television Studio HD";
	public static final int CHUNK_SIZE = 1400, CHUNK_COUNT = 40;
	public final List<String> log = new CopyOnWriteArrayList<>();
	public final Map<Integer, Integer> program = new ConcurrentHashMap<>(), preview = new ConcurrentHashMap<>();
	/** Audio mixer inputs: index -> mix option and gain; video inputs: id -> long and short name */
	public final Map<Integer, int[]> audio = new ConcurrentHashMap<>();
	public final Map<Integer, String[]> names = new ConcurrentHashMap<>();
	/** Uploaded stills: transfer id -> bytes, once checked */
	public final Map<Integer, byte[]> stills = new ConcurrentHashMap<>();
	private final DatagramSocket socket;
	private final int session = 0x8123;
	private volatile SocketAddress client;
	private volatile int packetId = 0;
	private int transferId, expectedSize, chunksLeft;
	private ByteArrayOutputStream upload;

	public AtemSwitcher(int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		socket.setReceiveBufferSize(4 << 20);
		program.put(0, 1);
		preview.put(0, 2);
		for (int i = 1; i <= 3; i++)
			names.put(i, new String[] { "Camera " + i, "CAM" + i });
		Thread receiver = new Thread(this::receive, "AtemSwitcher");
		receiver.setDaemon(true);
		receiver.start();
		Thread keepalive = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Thread.sleep(500);
					if (client != null)
						send(BMPacket.HEADER_CMD_AckRequested, session, 0, new byte[0]);
				} catch (Exception e) {
					// closed
				}
			}
		}, "AtemSwitcher keepalive");
		keepalive.setDaemon(true);
		keepalive.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	private synchronized void send(int flags, int sessionId, int ackId, byte[] payload) throws Exception {
		BMPacket p = BMPacket.createPacket(packetId, flags, payload, sessionId, ackId, 0);
		packetId = p.packetId;
		socket.send(new DatagramPacket(p.packet, p.packet.length, client));
	}

	static byte[] block(String cmd, byte[] data) {
		return ByteBuffer.allocate(8 + data.length).putShort((short) (8 + data.length)).putShort((short) 0)
				.put(cmd.getBytes(StandardCharsets.US_ASCII)).put(data).array();
	}

	static byte[] source(int index, int source) {
		return new byte[] { (byte) index, 0, (byte) (source >> 8), (byte) source };
	}

	private void state(byte[]... blocks) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] b : blocks)
			all.write(b);
		send(BMPacket.HEADER_CMD_AckRequested, session, 0, all.toByteArray());
	}

	private void receive() {
		byte[] buffer = new byte[1500];
		while (!socket.isClosed()) {
			try {
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				socket.receive(dp);
				BMPacket bp = new BMPacket(Arrays.copyOf(dp.getData(), dp.getLength()));
				if (!bp.isValid)
					continue;
				if (bp.connect) {
					if (bp.packet[12] == 1) { // hello: answer in the client's session, then send the state in ours
						client = dp.getSocketAddress();
						packetId = 0;
						log("hello");
						send(BMPacket.HEADER_CMD_Connect, bp.session, 0, new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 });
						byte[] pin = Arrays.copyOf(PRODUCT.getBytes(StandardCharsets.US_ASCII), 44);
						state(block("_ver", new byte[] { 0, 2, 0, 30 }), block("_pin", pin), block("VidM", new byte[] { 3, 0, 0, 0 }),
								input(1), input(2), input(3),
								block("PrgI", source(0, program.get(0))), block("PrvI", source(0, preview.get(0))));
					} else if (bp.packet[12] == 4) {
						log("disconnect");
						client = null;
					}
					continue;
				}
				if (client == null)
					continue;
				if (bp.ackRequest)
					send(BMPacket.HEADER_CMD_Ack, session, bp.packetId, new byte[0]);
				for (BMPacket.Command c : bp.commands)
					apply(c.cmd, c.data);
			} catch (Exception e) {
				// closed or bad packet
			}
		}
	}

	private byte[] input(int id) {
		String name = names.get(id)[0], shortName = names.get(id)[1];
		byte[] data = new byte[36];
		data[0] = (byte) (id >> 8);
		data[1] = (byte) id;
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, data, 2, name.length());
		System.arraycopy(shortName.getBytes(StandardCharsets.US_ASCII), 0, data, 22, shortName.length());
		return block("InPr", data);
	}

	private void log(String line) {
		log.add(line);
		if (!line.startsWith("FTDa"))
			System.out.println("AtemSwitcher " + line);
	}

	static int word(byte[] d, int i) {
		return (d[i] & 0xff) << 8 | (d[i + 1] & 0xff);
	}

	private void apply(String cmd, byte[] d) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < Math.min(d.length, 24); i++)
			hex.append(String.format("%02x", d[i]));
		log(cmd + " " + hex);
		switch (cmd) {
		case "CPgI":
			program.put((int) d[0], word(d, 2));
			state(block("PrgI", source(d[0], word(d, 2))));
			break;
		case "CPvI":
			preview.put((int) d[0], word(d, 2));
			state(block("PrvI", source(d[0], word(d, 2))));
			break;
		case "DAut":
		case "DCut": {
			int p = program.getOrDefault((int) d[0], 0);
			program.put((int) d[0], preview.getOrDefault((int) d[0], 0));
			preview.put((int) d[0], p);
			state(block("PrgI", source(d[0], program.get((int) d[0]))), block("PrvI", source(d[0], p)));
			break;
		}
		case "CAMI": { // mask bit 1: mix option, bit 2: gain
			int[] a = audio.computeIfAbsent(word(d, 2), k -> new int[] { 1, 32768 });
			if ((d[0] & 1) != 0)
				a[0] = d[4];
			if ((d[0] & 2) != 0)
				a[1] = word(d, 6);
			byte[] amip = new byte[20];
			amip[0] = d[2];
			amip[1] = d[3];
			amip[8] = (byte) a[0];
			amip[10] = (byte) (a[1] >> 8);
			amip[11] = (byte) a[1];
			state(block("AMIP", amip));
			break;
		}
		case "CInL": { // mask bit 1: long name (20 chars), bit 2: short name (4 chars)
			String[] n = names.computeIfAbsent(word(d, 2), k -> new String[] { "", "" });
			if ((d[0] & 1) != 0)
				n[0] = new String(d, 4, 20, StandardCharsets.US_ASCII).replace("\0", "");
			if ((d[0] & 2) != 0)
				n[1] = new String(d, 24, 4, StandardCharsets.US_ASCII).replace("\0", "");
			state(input(word(d, 2)));
			break;
		}
		case "CAuS":
			state(block("AuxS", source(d[1], word(d, 2))));
			break;
		case "CKOn":
			state(block("KeOn", new byte[] { d[0], d[1], d[2], 0 }));
			break;
		case "CDsL":
			state(block("DskS", new byte[] { d[0], d[1], 0, 0, 0, 0, 0, 0 }));
			break;
		case "CCmd":
			state(block("CCdP", Arrays.copyOf(d, Math.max(24, d.length))));
			break;
		case "PLCK":
			state(block("LKST", new byte[] { d[0], d[1], 1, 0 }));
			break;
		case "LOCK":
			state(block("LKST", new byte[] { 0, d[1], 0, 0 }));
			break;
		case "FTSD":
			transferId = word(d, 0);
			expectedSize = ByteBuffer.wrap(d, 8, 4).getInt();
			upload = new ByteArrayOutputStream();
			askChunks();
			break;
		case "FTDa":
			if (word(d, 0) == transferId && upload != null) {
				upload.write(d, 4, word(d, 2));
				if (--chunksLeft == 0 && upload.size() < expectedSize)
					askChunks();
			}
			break;
		case "FTFD": {
			byte[] hash = Arrays.copyOfRange(d, 2 + 194, 2 + 194 + 16);
			byte[] data = upload == null ? new byte[0] : upload.toByteArray();
			boolean ok = data.length == expectedSize && Arrays.equals(hash, MessageDigest.getInstance("MD5").digest(data));
			log("upload " + word(d, 0) + " " + data.length + " bytes " + (ok ? "accepted" : "refused") + " name "
					+ new String(d, 2, 194, StandardCharsets.US_ASCII).trim());
			if (ok)
				stills.put(word(d, 0), data);
			state(block(ok ? "FTDC" : "FTDE", new byte[] { d[0], d[1], (byte) (ok ? 0 : 1), 0 }));
			upload = null;
			break;
		}
		case "FTSU":
			state(block("FTDE", new byte[] { d[0], d[1], 2, 0 }));
			break;
		default:
			break;
		}
	}

	private void askChunks() throws Exception {
		chunksLeft = CHUNK_COUNT;
		byte[] ftcd = new byte[16];
		ftcd[0] = (byte) (transferId >> 8);
		ftcd[1] = (byte) transferId;
		ftcd[6] = (byte) (CHUNK_SIZE >> 8);
		ftcd[7] = (byte) CHUNK_SIZE;
		ftcd[9] = (byte) CHUNK_COUNT;
		state(block("FTCD", ftcd));
	}

	public static void main(String[] args) throws Exception {
		AtemSwitcher atem = new AtemSwitcher(Integer.parseInt(args[0]));
		System.out.println("AtemSwitcher listening on 127.0.0.1:" + atem.getPort());
		Thread.currentThread().join();
	}
}
