/*
 * Checked exception that carries only a message and no cause.
 */
package fr.fenvavio.com.nds.api.exceptions;

public class AuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
