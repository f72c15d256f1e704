/*
 * Checks that NagiosExternalCommand appends one line per command to the file it is given, each
 * prefixed by a bracketed 10-digit epoch timestamp, and that it returns false when the file cannot
 * be opened.
 */
package fr.fenvavio.com.nagios;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class NagiosExternalCommandTest {

	@Test
	void writesCommandsInNagiosForm() throws Exception {
		// The command file is a temporary file, removed when the JVM exits.
		File file = File.createTempFile("nagios", ".cmd");
		file.deleteOnExit();
		NagiosExternalCommand nec = new NagiosExternalCommand(file.getPath());
		assertTrue(nec.acknowledge_svc_problem("sw1", "ping", "admin", "on it"));
		assertTrue(nec.schedule_host_downtime("sw1", 1000, 4600, 3600, true, "admin", "multi\nline"));
		assertTrue(nec.delete_svc_downtime("42"));
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(3, lines.size());
		String ts = "\\[\\d{10}\\] ";
		// The acknowledgement is written with its three flags all set to 1.
		assertTrue(lines.get(0).matches(ts + "ACKNOWLEDGE_SVC_PROBLEM;sw1;ping;1;1;1;admin;on it"), lines.get(0));
		// The true flag becomes 1 followed by a 0 trigger id, and the newline in the comment turns
		// into a space so the command stays on one line.
		assertTrue(lines.get(1).matches(ts + "SCHEDULE_HOST_DOWNTIME;sw1;1000;4600;1;0;3600;admin;multi line"), lines.get(1));
		assertTrue(lines.get(2).matches(ts + "DEL_SVC_DOWNTIME;42"), lines.get(2));
		// A path in a directory that does not exist yields false instead of an exception.
		assertFalse(new NagiosExternalCommand("/nonexistent/dir/cmd").delete_host_downtime("1"));
	}
}
