/*
 * Checked exception offering the four usual constructor forms: empty, message only, cause only,
 * and message with cause, each passed straight to super.
 */
package fr.fenvavio.com.centreon;

public class CentreonCLAPIException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;

	public CentreonCLAPIException() {
		super();
	}

	public CentreonCLAPIException(String message) {
		super(message);
	}

	public CentreonCLAPIException(Throwable cause) {
		super(cause);
	}

	public CentreonCLAPIException(String message, Throwable cause) {
		super(message, cause);
	}

}
