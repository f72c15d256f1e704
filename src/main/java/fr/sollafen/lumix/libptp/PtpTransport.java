package fr.sollafen.lumix.libptp;

/**
 * A transport of PTP operations between this initiator and a responder (the camera).
 */
public interface PtpTransport {

	/** Where the responder is */
	public interface ResponderAddress {
	}

	/** Who this initiator is */
	public interface HostId {
	}

	public static class TransportError extends PtpExceptions.PtpError {
		private static final long serialVersionUID = 1L;

		public TransportError(String text) {
			super(text);
		}

		public TransportError(String text, Exception ex) {
			super(text, ex);
		}
	}

	/** The link to the responder failed */
	public static class TransportIOError extends TransportError {
		private static final long serialVersionUID = 1L;

		public TransportIOError(String text, Exception ex) {
			super(text, ex);
		}
	}

	/** The responder sent what the transport cannot read */
	public static class TransportDataError extends TransportError {
		private static final long serialVersionUID = 1L;

		public TransportDataError(String text) {
			super(text);
		}
	}

	/** The responder refused a transport operation (connection, session) */
	public static class TransportOperationFailed extends TransportError {
		private static final long serialVersionUID = 1L;

		public TransportOperationFailed(String text) {
			super(text);
		}
	}

	/** An operation's response: its code, parameters and the data the responder sent, if any */
	public static class Response {
		public final int code;
		public final int[] params;
		public final byte[] data;

		public Response(int code, int[] params, byte[] data) {
			this.code = code;
			this.params = params;
			this.data = data;
		}
	}

	public void connect(ResponderAddress address, HostId hostId) throws TransportIOError, TransportDataError, TransportOperationFailed;

	/** Runs one operation, with the data it sends (or null), and returns the responder's response */
	public Response transaction(int opcode, int transactionId, int[] params, byte[] dataOut) throws TransportIOError, TransportDataError;

	public boolean isConnected();

	public void close() throws TransportError;
}
