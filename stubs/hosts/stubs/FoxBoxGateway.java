/*
 * Stand-in for a FoxBox SMS gateway (a device): an HTTP server on loopback taking the send script's form POST.
 * It checks username and pwd, records each SMS (from, number, text, and the on-call fields) and answers
 * the gateway's one-line result; a wrong password gets an error answer.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.FoxBoxGateway PORT [USERNAME PASSWORD]
 */
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class FoxBoxGateway {
	public final List<Map<String, String>> sms = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public FoxBoxGateway(int port, String username, String password) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String answer;
			if (!"POST".equals(ex.getRequestMethod()) || !username.equals(form.get("username")) || !password.equals(form.get("pwd"))) {
				answer = "ERROR: authentication failed";
			} else {
				form.remove("pwd");
				sms.add(form);
				answer = "OK: message " + sms.size() + " queued for " + form.getOrDefault("nphone", "on-call");
			}
			System.out.println("FoxBoxGateway " + ex.getRequestURI() + " " + form + " -> " + answer);
			byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		FoxBoxGateway g = new FoxBoxGateway(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "USERNAME",
				args.length > 2 ? args[2] : "PASSWORD");
		System.out.println("FoxBoxGateway listening on " + g.getPort());
	}
}
