/*
 * Groups checked exceptions under one base, PtpError, so callers can catch the base alone or a
 * specific subclass; each subclass only builds the message and, where given, keeps the cause.
 */
package fr.sollafen.lumix.libptp;

public class PtpExceptions {
	public static class PtpError extends Exception {
		private static final long serialVersionUID = -245238778350054279L;
		public PtpError(String text) {
			super(text);
		}
		public PtpError(String text, Exception ex) {
			super(text, ex);
		}
	}

	public static class OperationFailed extends PtpError {
		private static final long serialVersionUID = -1580696186093699159L;
		/**
		 * The response code is written in lower-case hex without a prefix, so 255 becomes "ff" and
		 * the message reads "Responder failed on <opname> (ff)!".
		 */
		public OperationFailed(String opname, int responseCode) {
			super("Responder failed on " + opname + " (" + Integer.toHexString(responseCode) + ")!");
		}
	}
	public static class PtpProtocolViolation extends PtpError {
		private static final long serialVersionUID = 6594590713083721469L;	
		public PtpProtocolViolation(String text) {
			super(text);
		}
		public PtpProtocolViolation(String text, Exception ex) {
			super(text, ex);
		}
	}
	public static class MalformedDataType extends PtpError {
		private static final long serialVersionUID = 7615401750737777451L;	
		public MalformedDataType(String dt) {
			super(dt);
		}
	}

}
