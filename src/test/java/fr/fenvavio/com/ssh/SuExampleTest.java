/*
 * Sets up a real local environment for the SuExample program and runs it as a child JVM to check
 * that it switches user and comes back. The test creates or resets two local accounts and starts a
 * private sshd with a fresh host key on a free loopback port. It stores that key in a known_hosts
 * file under a temporary home directory, then looks in the program's output for user2 followed
 * later by user1. The run helper drives each setup command and fails the test if a command runs
 * past 30 seconds.
 */
package fr.fenvavio.com.ssh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SuExampleTest {

	static int run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is drained before waiting so a command that prints a lot cannot block on a full
		// pipe; the return value is the exit code.
		p.getInputStream().readAllBytes();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	void suToUser2AndBack() throws Exception {
		// the two local accounts of the example, and an sshd of our own on loopback
		for (String[] account : new String[][] { { "user1", "XXXXXXX" }, { "user2", "YYYYYYY" } }) {
			// id exits nonzero for an unknown account, so each account is created only on the
			// first run, while its password is reset on every run.
			if (run("id", account[0]) != 0)
				assertEquals(0, run("useradd", "-m", "-s", "/bin/bash", account[0]));
			assertEquals(0, run("sh", "-c", "echo '" + account[0] + ":" + account[1] + "' | chpasswd"));
		}
		File dir = Files.createTempDirectory("sshd").toFile();
		new File("/run/sshd").mkdirs();
		// An empty passphrase lets sshd load the host key without any prompt.
		assertEquals(0, run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host_key"));
		int port;
		// Port 0 makes the OS choose a free port; the socket is closed at once so sshd can bind
		// that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// -D keeps sshd in the foreground as this child process, so destroy() in the finally stops
		// it; -e sends its log to stderr, which ends up in sshd.log.
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-p", "" + port, "-h", dir + "/host_key",
				"-o", "ListenAddress=127.0.0.1", "-o", "PasswordAuthentication=yes", "-o", "UsePAM=yes",
				"-o", "PidFile=" + dir + "/sshd.pid").redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
		try {
			File ssh = new File(dir, "home/.ssh");
			ssh.mkdirs();
			String keys = "";
			// Polls up to 50 times at 100 ms, about 5 seconds, until ssh-keyscan returns keys,
			// which also waits out sshd's startup.
			for (int i = 0; i < 50 && keys.isEmpty(); i++) {
				Thread.sleep(100);
				Process scan = new ProcessBuilder("ssh-keyscan", "-p", "" + port, "127.0.0.1").start();
				keys = new String(scan.getInputStream().readAllBytes());
				scan.waitFor();
			}
			// The child JVM receives this directory's home as user.home, so its SSH client finds
			// the host key here.
			Files.writeString(new File(ssh, "known_hosts").toPath(), keys);
			Process p = new ProcessBuilder("java", "-Duser.home=" + dir + "/home", "-Dssh.host=127.0.0.1", "-Dssh.port=" + port,
					"-cp", System.getProperty("java.class.path"), SuExample.class.getName()).redirectErrorStream(true).start();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			String out = new String(p.getInputStream().readAllBytes());
			// Strips terminal escape sequences and carriage returns so each line can be compared
			// as exact text.
			java.util.List<String> lines = java.util.Arrays.asList(out.replaceAll("\u001b\\[[?0-9;]*[a-zA-Z]|\r", "").split("\n"));
			// For example, cleaned lines [banner, user2, user1] give user2 = 1 and user1 = 2,
			// which passes; user2 at index 0 or missing (-1) fails.
			int user2 = lines.indexOf("user2"), user1 = lines.lastIndexOf("user1");
			assertTrue(user2 > 0 && user1 > user2, out);
		} finally {
			sshd.destroy();
		}
	}
}
