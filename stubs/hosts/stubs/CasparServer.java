/*
 * Stand-in for a CasparCG server (a playout server): a TCP server on loopback reading AMCP lines (CRLF), keeping
 * what plays on each channel, answering "202 <COMMAND> OK" and logging each line.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.CasparServer PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CasparServer {
	public final List<String> log = new CopyOnWriteArrayList<>();
	/** What plays on each channel ("" when stopped) */
	public final Map<String, String> playing = new ConcurrentHashMap<>();
	private final ServerSocket server;

	public CasparServer(int port) throws Exception {
		server = Loopback.serve(port, "127.0.0.1", "CasparServer", this::serve);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws Exception {
		server.close();
	}

	private void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				log.add(line);
				System.out.println("CasparServer <- " + line);
				String[] w = line.split(" ");
				String command = w[0].toUpperCase();
				if (command.equals("QUIT"))
					return;
				if (w.length > 1 && command.equals("STOP"))
					playing.put(w[1], "");
				if (command.equals("PLAY") && w.length > 1)
					playing.put(w[1], w.length > 2 ? w[2] : playing.getOrDefault(w[1], ""));
				out.write(("202 " + command + " OK\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (Exception e) {
			// client gone
		}
	}

	public static void main(String[] args) throws Exception {
		CasparServer caspar = new CasparServer(Integer.parseInt(args[0]));
		System.out.println("CasparServer listening on 127.0.0.1:" + caspar.getPort());
		Thread.currentThread().join();
	}
}
