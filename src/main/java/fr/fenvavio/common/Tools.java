/*
 * Renders the full stack trace of a throwable, causes included, into a string.
 */
package fr.fenvavio.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tools {

	public static String exceptionToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
