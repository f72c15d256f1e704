/*
 * Stand-in for a TV on a serial line (a device). Debian's socat makes a pseudo-terminal pair; the project
 * opens one end (its path is the serial.port1 / serial.port2 setting), this stand-in serves the other end:
 * it reads "k<cmd> <set id> <value>" + CR and answers "<cmd> <set id> OK<value>x" (NG for a command it does
 * not know), keeping each command's value (the power state among them); a value FF asks for the current one.
 * Run: socat pty,raw,echo=0,link=/tmp/tv1 pty,raw,echo=0,link=/tmp/tv1-tv &
 *      java -cp "target/test-classes:target/classes:target/lib/*" stubs.TvSerial /tmp/tv1-tv
 */
package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvSerial extends Thread {
	static final String KNOWN = "abcdefgjkmqr";
	public final List<String> log = new CopyOnWriteArrayList<>();
	public final Map<Character, Integer> values = new ConcurrentHashMap<>();
	private final String path;

	public TvSerial(String path) {
		this.path = path;
		values.put('a', 1);
		setDaemon(true);
	}

	@Override
	public void run() {
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(path)) {
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\r') {
					line.append((char) c);
					continue;
				}
				String command = line.toString().trim();
				line.setLength(0);
				log.add(command);
				System.out.println("TvSerial <- " + command);
				out.write(answer(command).getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("TvSerial ended: " + e);
		}
	}

	String answer(String command) {
		String[] parts = command.split(" ");
		if (parts.length != 3 || parts[0].length() != 2 || parts[0].charAt(0) != 'k')
			return "";
		char cmd = parts[0].charAt(1);
		String set = String.format("%02x", Integer.parseInt(parts[1], 16));
		int value = Integer.parseInt(parts[2], 16);
		if (KNOWN.indexOf(cmd) < 0)
			return String.format("%c %s NG%02xx", cmd, set, value);
		if (value == 0xff)
			value = values.getOrDefault(cmd, 0);
		else
			values.put(cmd, value);
		return String.format("%c %s OK%02xx", cmd, set, value);
	}

	public static void main(String[] args) throws Exception {
		TvSerial tv = new TvSerial(args[0]);
		tv.setDaemon(false);
		tv.start();
	}
}
