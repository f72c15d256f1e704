/*
 * Speaks PTP/IP to a responder over two TCP sockets on port 15740. connect opens the command
 * socket and trades Init_Command request and ack to get a connection number, then opens the event
 * socket and registers it with that number. After that, transaction sends one operation on the
 * command socket, adds any outgoing data, and gathers incoming data packets until the
 * Operation_Response arrives. send and receive frame each packet with its 8-byte length-and-type
 * header, and receive returns the type followed by the payload. I/O failures close both sockets
 * through closeQuietly, and isConnected looks only at the command socket.
 */
package fr.sollafen.lumix.libptp.ptpip;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import fr.sollafen.lumix.libptp.PtpTransport;

/**
 * PTP over TCP/IP (CIPA DC-005): a command connection and an event connection to the responder. Every packet is
 * [u32 length, u32 type, payload], little-endian.
 */
public class PtpIpConnection implements PtpTransport {
	public static final int PTPIP_PORT = 15740;
	/**
	 * Packet type codes that send writes into the second header word and that callers compare with
	 * the first int receive returns.
	 */
	public static final int INIT_COMMAND_REQUEST = 1, INIT_COMMAND_ACK = 2, INIT_EVENT_REQUEST = 3, INIT_EVENT_ACK = 4,
			INIT_FAIL = 5, OPERATION_REQUEST = 6, OPERATION_RESPONSE = 7, START_DATA = 9, DATA = 10, END_DATA = 12;
	/** Data phase of an Operation_Request: no data or data from the responder, or data to the responder */
	public static final int DATA_PHASE_NONE_OR_IN = 1, DATA_PHASE_OUT = 2;

	/**
	 * Responder location for connect, which casts the generic address to this type and dials its
	 * address on PTPIP_PORT.
	 */
	public static class PtpIpAddress implements ResponderAddress {
		final InetAddress address;

		public PtpIpAddress(InetAddress address) {
			this.address = address;
		}
	}

	/**
	 * Host identity sent in Init_Command_Request: the guid entries as bytes, the friendly name,
	 * and a version with major in the high 16 bits and minor in the low 16.
	 */
	public static class PtpIpHostId implements HostId {
		final short[] guid;
		final String friendlyName;
		final int major, minor;

		public PtpIpHostId(short[] guid, String friendlyName, int major, int minor) {
			this.guid = guid;
			this.friendlyName = friendlyName;
			this.major = major;
			this.minor = minor;
		}
	}

	/**
	 * Both are set by connect; closeQuietly closes whichever of them is non-null.
	 */
	private Socket command, event;
	/**
	 * Connection number from Init_Command_Ack, echoed in Init_Event_Request to tie the event
	 * socket to this command connection.
	 */
	private int connectionNumber;

	public PtpIpConnection() {
	}

	/**
	 * Buffers are little-endian as the wire format needs; the size is fixed, so callers must
	 * compute it exactly or a put overflows.
	 */
	private static ByteBuffer payload(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void send(Socket socket, int type, byte[] payload) throws IOException {
		// The length field counts the 8-byte header too: a 10-byte payload goes out as length 18,
		// then the type, then the payload.
		ByteBuffer packet = payload(8 + payload.length).putInt(8 + payload.length).putInt(type).put(payload);
		OutputStream out = socket.getOutputStream();
		out.write(packet.array());
		out.flush();
	}

	/** Reads one packet: its type, then its payload */
	private static ByteBuffer receive(Socket socket) throws IOException, TransportDataError {
		// readFully blocks until the whole header or body has arrived, so a packet split across
		// TCP segments is still read whole; end of stream raises EOFException.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[8];
		in.readFully(header);
		ByteBuffer h = payload(8).put(header).flip();
		int length = h.getInt();
		// Rejects lengths below the header size, which would give a negative body, and above 64
		// MiB, which bounds the allocation for one packet.
		if (length < 8 || length > 64 * 1024 * 1024) {
			throw new TransportDataError("Bad PTP/IP packet length " + length);
		}
		byte[] body = new byte[length - 8];
		in.readFully(body);
		// Puts the type in front of the body so callers read getInt() for the type, then the
		// payload fields in order; the flip leaves the position at 0.
		return payload(4 + body.length).putInt(h.getInt()).put(body).flip();
	}

	@Override
	public void connect(ResponderAddress address, HostId hostId) throws TransportIOError, TransportDataError, TransportOperationFailed {
		PtpIpAddress ip = (PtpIpAddress) address;
		PtpIpHostId host = (PtpIpHostId) hostId;
		try {
			command = new Socket();
			// Both connects give up after 3000 ms.
			command.connect(new InetSocketAddress(ip.address, PTPIP_PORT), 3000);
			// The friendly name goes out as UTF-16LE with a terminating NUL: "ab" becomes 6 bytes.
			byte[] name = (host.friendlyName + "\0").getBytes(StandardCharsets.UTF_16LE);
			// Room for 16 guid bytes, the name, then 4 bytes of version; each guid entry is
			// narrowed to its low byte, so the array must hold at most 16 entries.
			ByteBuffer init = payload(16 + name.length + 4);
			for (short b : host.guid) {
				init.put((byte) b);
			}
			// Version 1.0 packs as 1 << 16 | 0 = 0x00010000.
			init.put(name).putInt(host.major << 16 | host.minor);
			send(command, INIT_COMMAND_REQUEST, init.array());
			ByteBuffer ack = receive(command);
			int type = ack.getInt();
			if (type == INIT_FAIL) {
				// The reason code is read only if the refusal carried at least 4 payload bytes;
				// otherwise -1 is reported.
				throw new TransportOperationFailed("Init_Command refused (reason " + (ack.remaining() >= 4 ? ack.getInt() : -1) + ")");
			}
			if (type != INIT_COMMAND_ACK) {
				throw new TransportDataError("Init_Command_Ack expected, got packet type " + type);
			}
			// Read before the event socket opens because Init_Event_Request carries it.
			connectionNumber = ack.getInt();

			event = new Socket();
			event.connect(new InetSocketAddress(ip.address, PTPIP_PORT), 3000);
			send(event, INIT_EVENT_REQUEST, payload(4).putInt(connectionNumber).array());
			type = receive(event).getInt();
			if (type == INIT_FAIL) {
				throw new TransportOperationFailed("Init_Event refused");
			}
			if (type != INIT_EVENT_ACK) {
				throw new TransportDataError("Init_Event_Ack expected, got packet type " + type);
			}
		} catch (IOException e) {
			// A failed connect closes what was opened; the event socket may still be null, which
			// closeQuietly skips.
			closeQuietly();
			throw new TransportIOError("PTP/IP connection to " + ip.address + " failed", e);
		} catch (TransportDataError | TransportOperationFailed e) {
			// Refusals and bad packets also close both sockets but reach the caller unchanged.
			closeQuietly();
			throw e;
		}
	}

	/**
	 * Synchronized so that request, data and response of one transaction do not interleave with
	 * another thread's packets on the shared command socket.
	 */
	@Override
	public synchronized Response transaction(int opcode, int transactionId, int[] params, byte[] dataOut) throws TransportIOError, TransportDataError {
		try {
			// Payload is data phase (4 bytes), opcode (2) and transaction id (4), then 4 bytes per
			// parameter: two parameters give 18 bytes; the opcode is narrowed to 16 bits.
			ByteBuffer request = payload(10 + 4 * params.length)
					.putInt(dataOut == null ? DATA_PHASE_NONE_OR_IN : DATA_PHASE_OUT).putShort((short) opcode).putInt(transactionId);
			for (int p : params) {
				request.putInt(p);
			}
			send(command, OPERATION_REQUEST, request.array());
			// Outgoing data is sent as a Start_Data with the total length as a 64-bit value, then
			// one End_Data holding all of it; no Data packets are used.
			if (dataOut != null) {
				send(command, START_DATA, payload(12).putInt(transactionId).putLong(dataOut.length).array());
				send(command, END_DATA, payload(4 + dataOut.length).putInt(transactionId).put(dataOut).array());
			}
			ByteArrayOutputStream dataIn = new ByteArrayOutputStream();
			while (true) {
				ByteBuffer packet = receive(command);
				int type = packet.getInt();
				// Start_Data only announces the size, so it is skipped; Data and End_Data payloads
				// are appended in arrival order.
				if (type == START_DATA) {
					continue;
				}
				if (type == DATA || type == END_DATA) {
					packet.getInt(); // transaction id
					dataIn.write(packet.array(), packet.position(), packet.remaining());
					continue;
				}
				if (type != OPERATION_RESPONSE) {
					throw new TransportDataError("Operation_Response expected, got packet type " + type);
				}
				// The mask keeps response codes at or above 0x8000 positive.
				int code = packet.getShort() & 0xffff;
				packet.getInt(); // transaction id
				// Bytes after the code and transaction id are read as whole 4-byte parameters; a
				// trailing partial word is ignored.
				int[] responseParams = new int[packet.remaining() / 4];
				for (int i = 0; i < responseParams.length; i++) {
					responseParams[i] = packet.getInt();
				}
				// dataIn is empty when no data phase came back.
				return new Response(code, responseParams, dataIn.toByteArray());
			}
		} catch (IOException e) {
			// Only I/O failures close the sockets; a TransportDataError from an unexpected packet
			// type leaves them open.
			closeQuietly();
			throw new TransportIOError("PTP/IP operation " + Integer.toHexString(opcode) + " failed", e);
		}
	}

	@Override
	public boolean isConnected() {
		// The event socket is not checked.
		return command != null && command.isConnected() && !command.isClosed();
	}

	@Override
	public void close() throws TransportError {
		closeQuietly();
	}

	private void closeQuietly() {
		// Each socket is closed in its own try, so a failure on the event socket still lets the
		// command socket close.
		for (Socket s : new Socket[] { event, command }) {
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				// closing anyway
			}
		}
	}
}
