/*
 * Checked exception with neither message nor cause, so callers can tell it apart only by its type.
 */
package fr.fenvavio.com.SamsungRC;

public class ConnectionDeniedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ConnectionDeniedException() {
		super();
	}

}
