/*
 * Wraps an open session on a camera and turns each camera control into one PTP operation sent
 * through the owning connection, which numbers the transactions. Property setters share one path:
 * setProperty packs the property code, the value size and the value in little-endian order, and
 * run checks the response code, raising OperationFailed with the operation name on anything but
 * OK. Focus, auto focus and zoom calls use their own opcodes, with the value as a parameter or as
 * payload. close sends CloseSession through the same transaction counter.
 */
package fr.sollafen.lumix.libptp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import fr.sollafen.lumix.libptp.PtpExceptions.OperationFailed;
import fr.sollafen.lumix.libptp.PtpExceptions.PtpProtocolViolation;
import fr.sollafen.lumix.libptp.PtpTransport.Response;
import fr.sollafen.lumix.libptp.PtpTransport.TransportError;

/**
 * An open PTP session on a Lumix camera, with the camera's own operations (Panasonic's PTP extension).
 */
public class PtpSession {
	/** Set a camera property: parameter the property code, data [u32 property code, u32 value size, value] */
	public static final int OP_SET_PROPERTY = 0x9403;
	/** Auto focus / auto exposure control ("Rec Ctrl AF AE") */
	public static final int OP_REC_CTRL_AF_AE = 0x9405;
	/** Other recording controls ("Rec Ctrl Other"), used for the zoom */
	public static final int OP_REC_CTRL_OTHER = 0x9410;
	/** Manual focus drive: data [u32 0x03010011, u32 2, u16 mode] */
	public static final int OP_MANUAL_FOCUS_DRIVE = 0x9416;

	/**
	 * Property codes used by setProperty; setIris and setWhiteBalance send 2-byte values,
	 * setShutter and setISO send 4-byte values.
	 */
	public static final int PROP_ISO = 0x02000021;
	public static final int PROP_SHUTTER = 0x02000031;
	public static final int PROP_APERTURE = 0x02000041;
	public static final int PROP_WHITE_BALANCE = 0x02000051;
	public static final int PROP_FOCUS_DRIVE = 0x03010011;

	/**
	 * The single parameter of OP_REC_CTRL_AF_AE chosen by setAutoFocus.
	 */
	public static final int AF_START = 0x00000001;
	public static final int AF_STOP = 0x00000000;
	/**
	 * Fixed parameter that stopZoom sends with OP_REC_CTRL_OTHER.
	 */
	public static final int ZOOM_STOP = 0x00030002;

	/**
	 * The connection owns the transaction counter, so every operation of this session goes through
	 * it.
	 */
	private final PtpConnection connection;
	private final int sessionId;

	/**
	 * sessionId is the id the connection sent in OpenSession; later operations do not send it
	 * again.
	 */
	PtpSession(PtpConnection connection, int sessionId) {
		this.connection = connection;
		this.sessionId = sessionId;
	}

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Any response code other than OK becomes OperationFailed carrying the name and the code; the
	 * parameters and data of the response are ignored.
	 */
	private void run(String name, int opcode, int[] params, byte[] data) throws PtpProtocolViolation, OperationFailed, TransportError {
		Response response = connection.transaction(opcode, params, data);
		if (response.code != PtpConnection.RC_OK) {
			throw new OperationFailed(name, response.code);
		}
	}

	/**
	 * Example setIris(0x0100): a 10-byte buffer holding 41 00 00 02, then 02 00 00 00, then 00 01;
	 * callers pass size 2 or 4, and any size but 2 writes four bytes.
	 */
	private void setProperty(String name, int property, int size, long value) throws PtpProtocolViolation, OperationFailed, TransportError {
		ByteBuffer data = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN).putInt(property).putInt(size);
		if (size == 2) {
			// The cast keeps only the low 16 bits, e.g. 0x12345 is sent as 0x2345.
			data.putShort((short) value);
		} else {
			// For setISO the long is cut to its low 32 bits.
			data.putInt((int) value);
		}
		// The property code goes both as the single parameter and at the head of the data.
		run(name, OP_SET_PROPERTY, new int[] { property }, data.array());
	}

	public void setIris(int value) throws PtpProtocolViolation, OperationFailed, TransportError {
		setProperty("SetIris", PROP_APERTURE, 2, value);
	}

	public void setShutter(int value) throws PtpProtocolViolation, OperationFailed, TransportError {
		setProperty("SetShutter", PROP_SHUTTER, 4, value);
	}

	public void setISO(long value) throws PtpProtocolViolation, OperationFailed, TransportError {
		setProperty("SetISO", PROP_ISO, 4, value);
	}

	public void setWhiteBalance(int value) throws PtpProtocolViolation, OperationFailed, TransportError {
		setProperty("SetWhiteBalance", PROP_WHITE_BALANCE, 2, value);
	}

	public void setFocus(int mode) throws PtpProtocolViolation, OperationFailed, TransportError {
		// Same layout as a 2-byte property write, but sent with the manual focus drive opcode;
		// mode is cut to 16 bits.
		byte[] data = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putInt(PROP_FOCUS_DRIVE).putInt(2).putShort((short) mode).array();
		run("ManualFocusDrive", OP_MANUAL_FOCUS_DRIVE, new int[] { PROP_FOCUS_DRIVE }, data);
	}

	public void setAutoFocus(boolean on) throws PtpProtocolViolation, OperationFailed, TransportError {
		// No data phase: the start or stop code is the only parameter.
		run("AutoFocus", OP_REC_CTRL_AF_AE, new int[] { on ? AF_START : AF_STOP }, null);
	}

	public void setZoom(int value) throws PtpProtocolViolation, OperationFailed, TransportError {
		// The value is passed as given, and stopZoom sends its fixed stop code through the same
		// opcode.
		run("Zoom", OP_REC_CTRL_OTHER, new int[] { value }, null);
	}

	public void stopZoom() throws PtpProtocolViolation, OperationFailed, TransportError {
		run("StopZoom", OP_REC_CTRL_OTHER, new int[] { ZOOM_STOP }, null);
	}

	public void close() throws PtpProtocolViolation, TransportError {
		// Takes the next transaction id after the last operation; a refusal raises
		// PtpProtocolViolation rather than OperationFailed.
		Response response = connection.transaction(PtpConnection.OP_CLOSE_SESSION, new int[0], null);
		if (response.code != PtpConnection.RC_OK) {
			throw new PtpProtocolViolation("CloseSession refused (" + Integer.toHexString(response.code) + ")");
		}
	}
}
