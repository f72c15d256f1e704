/*
 * Links two pseudo-terminals with socat, runs the TvSerial responder on one end and talks to it
 * through RS232 on the other. writeAndRead sends a command and reads until its second argument
 * appears; after setTimeout it returns what arrived when that text never comes, and opening a
 * device that does not exist throws IOException.
 */
package fr.fenvavio.com.serial;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stubs.TvSerial;

class RS232Test {

	@Test
	void tvAnswersOverAPseudoTerminal() throws Exception {
		File dir = Files.createTempDirectory("tty").toFile();
		String port = dir + "/tv", tvEnd = dir + "/tv-end";
		// socat creates both terminals raw and without echo, as symlinks inside the temp
		// directory.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + tvEnd).start();
		try {
			long end = System.currentTimeMillis() + 5000;
			// Polls every 20 ms for up to 5 seconds until both links exist.
			while (!(new File(port).exists() && new File(tvEnd).exists()) && System.currentTimeMillis() < end)
				Thread.sleep(20);
			TvSerial tv = new TvSerial(tvEnd);
			tv.start();
			RS232 rs = new RS232(port, 2, 9600, 8, 1, "NONE");
			assertEquals("a 00 OK00x", rs.writeAndRead("ka 0 0\r", "x"));
			assertEquals("a 01 OK00x", rs.writeAndRead("ka 1 FF", "x"));
			assertEquals("z 00 NG05x", rs.writeAndRead("kz 0 5", "x"));
			// The responder holds value a as 0 after these three commands.
			assertEquals(0, (int) tv.values.get('a'));
			rs.setTimeout(1);
			long t = System.currentTimeMillis();
			// The terminator never arrives, so the reply ends at the timeout and must come back
			// within 3 seconds.
			assertEquals("a 00 OK01x", rs.writeAndRead("ka 0 1", "never"));
			assertTrue(System.currentTimeMillis() - t < 3000);
			rs.close();
		} finally {
			socat.destroy();
		}
		assertThrows(java.io.IOException.class, () -> new RS232(dir + "/missing", 1, 9600, 8, 1, "NONE"));
	}
}
