package fr.sollafen.lumix.libptp;

import fr.sollafen.lumix.libptp.PtpTransport.HostId;
import fr.sollafen.lumix.libptp.PtpTransport.ResponderAddress;
import fr.sollafen.lumix.libptp.PtpTransport.Response;
import fr.sollafen.lumix.libptp.PtpTransport.TransportDataError;
import fr.sollafen.lumix.libptp.PtpTransport.TransportError;
import fr.sollafen.lumix.libptp.PtpTransport.TransportIOError;
import fr.sollafen.lumix.libptp.PtpTransport.TransportOperationFailed;

/**
 * A PTP connection to a responder over a transport, and the sessions opened on it.
 */
public class PtpConnection {
	public static final int OP_OPEN_SESSION = 0x1002;
	public static final int OP_CLOSE_SESSION = 0x1003;
	public static final int RC_OK = 0x2001;

	private final PtpTransport transport;
	private int transactionId = 0;
	private int sessionId = 0;

	public PtpConnection(PtpTransport transport) {
		this.transport = transport;
	}

	public void connect(ResponderAddress address, HostId hostId) throws TransportIOError, TransportDataError, TransportOperationFailed {
		transport.connect(address, hostId);
	}

	public PtpSession openSession() throws TransportIOError, TransportDataError, TransportOperationFailed {
		int id = ++sessionId;
		// OpenSession runs outside any session: its transaction id is 0
		Response response = transport.transaction(OP_OPEN_SESSION, 0, new int[] { id }, null);
		if (response.code != RC_OK) {
			throw new TransportOperationFailed("OpenSession refused (" + Integer.toHexString(response.code) + ")");
		}
		transactionId = 0;
		return new PtpSession(this, id);
	}

	/** Runs one operation of the open session, with the next transaction id */
	synchronized Response transaction(int opcode, int[] params, byte[] dataOut) throws TransportIOError, TransportDataError {
		return transport.transaction(opcode, ++transactionId, params, dataOut);
	}

	public boolean isConnected() {
		return transport.isConnected();
	}

	public void close() throws TransportError {
		transport.close();
	}
}
