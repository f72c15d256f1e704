package fr.sollafen.blackmagic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A UDP packet of the ATEM switcher protocol.
 * Header, 12 bytes, big-endian: byte 0 the flags (upper 5 bits) and bits 10-8 of the packet length, byte 1 the
 * rest of the length (whole packet), 2-3 the session, 4-5 the acknowledged packet id, 6-7 the packet id a resend
 * starts from, 8-9 the resend details of a switcher's resend request (mode, count), 10-11 the sender's packet id.
 * Then command blocks: [u16 length including these 8 bytes][00 00][4 ASCII chars][data].
 */
public class BMPacket {
	public static final int HEADER_CMD_AckRequested = 0x08;
	public static final int HEADER_CMD_Connect = 0x10;
	public static final int HEADER_CMD_Resend = 0x20;
	/** The switcher asks for packets again */
	public static final int HEADER_CMD_ResendRequest = 0x40;
	public static final int HEADER_CMD_Ack = 0x80;
	public static final int HEADER_LENGTH = 12;

	/** One command block: its name and its data, without the 8-byte block header */
	public static class Command {
		public final String cmd;
		public final byte[] data;

		public Command(String cmd, byte[] data) {
			this.cmd = cmd;
			this.data = data;
		}
	}

	public boolean isValid = false;
	public boolean connect, ackRequest, ack, resendRequest, resended;
	public int flags;
	public int session;
	public int packetId;
	public int packetLength;
	public int ackId;
	public int resendPacketId;
	public int nbOfPacketToResend;
	public int resendingMode;
	/** The exact wire bytes */
	public byte[] packet = new byte[0];
	public final List<Command> commands = new ArrayList<>();

	/** Reads a packet from a receive buffer, which may be longer than the packet */
	public BMPacket(byte[] data) {
		if (data == null || data.length < HEADER_LENGTH) {
			return;
		}
		packetLength = (data[0] & 0x07) << 8 | (data[1] & 0xff);
		if (packetLength < HEADER_LENGTH || packetLength > data.length) {
			return;
		}
		packet = Arrays.copyOf(data, packetLength);
		readHeader();
		if (!connect) {
			int offset = HEADER_LENGTH;
			while (offset + 8 <= packetLength) {
				int blockLength = BMDClient.word(packet[offset], packet[offset + 1]);
				if (blockLength < 8) {
					break;
				}
				int end = Math.min(offset + blockLength, packetLength);
				String cmd = new String(packet, offset + 4, 4, StandardCharsets.US_ASCII);
				commands.add(new Command(cmd, Arrays.copyOfRange(packet, offset + 8, end)));
				offset += blockLength;
			}
		}
		isValid = true;
	}

	private void readHeader() {
		flags = packet[0] & 0xf8;
		connect = (flags & HEADER_CMD_Connect) != 0;
		ackRequest = (flags & HEADER_CMD_AckRequested) != 0;
		ack = (flags & HEADER_CMD_Ack) != 0;
		resendRequest = (flags & HEADER_CMD_ResendRequest) != 0;
		resended = (flags & HEADER_CMD_Resend) != 0;
		session = BMDClient.word(packet[2], packet[3]);
		ackId = BMDClient.word(packet[4], packet[5]);
		resendPacketId = BMDClient.word(packet[6], packet[7]);
		resendingMode = packet[8] & 0xff;
		nbOfPacketToResend = packet[9] & 0xff;
		packetId = BMDClient.word(packet[10], packet[11]);
	}

	/**
	 * Builds a packet. Only a packet that asks for an acknowledgement takes the next packet id.
	 */
	public static BMPacket createPacket(int localId, int flags, byte[] payload, int session, int ackId, int resendFrom) {
		int id = (flags & HEADER_CMD_AckRequested) != 0 ? (localId + 1) & 0x7fff : localId;
		int length = HEADER_LENGTH + payload.length;
		byte[] data = new byte[length];
		data[0] = (byte) ((flags & 0xf8) | ((length >> 8) & 0x07));
		data[1] = (byte) length;
		data[2] = (byte) (session >> 8);
		data[3] = (byte) session;
		data[4] = (byte) (ackId >> 8);
		data[5] = (byte) ackId;
		data[6] = (byte) (resendFrom >> 8);
		data[7] = (byte) resendFrom;
		data[10] = (byte) (id >> 8);
		data[11] = (byte) id;
		System.arraycopy(payload, 0, data, HEADER_LENGTH, payload.length);
		return new BMPacket(data);
	}

	/** Rewrites the flags and the packet id, in the wire bytes too */
	public void changePacketId(byte flags, int id) {
		packet[0] = (byte) ((flags & 0xf8) | (packet[0] & 0x07));
		packet[10] = (byte) (id >> 8);
		packet[11] = (byte) id;
		readHeader();
	}

	public void print() {
		System.out.println("BMPacket id=" + packetId + " session=" + session + " length=" + packetLength + " flags="
				+ Integer.toHexString(flags) + " ack=" + ackId + " resend=" + resendPacketId + "/" + resendingMode + "/"
				+ nbOfPacketToResend + (isValid ? "" : " INVALID"));
		for (Command c : commands) {
			System.out.println("  " + c.cmd + " " + c.data.length + " bytes");
		}
	}
}
