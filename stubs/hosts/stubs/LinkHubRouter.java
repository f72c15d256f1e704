/*
 * Stand-in for an Alcatel LinkHub router (a device): an HTTP server on loopback serving /index.html (which names the
 * /dist/build.js script), the script holding the _TclRequestVerificationKey, and the JSON-RPC API at /jrd/webapi:
 * Login checks the key header and the user and password in the router's encoding and returns a token; each Get*
 * call needs that token, encoded the same way, in its header, and answers from the router's own state.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.LinkHubRouter PORT [PASSWORD]
 */
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.sollafen.alcatel.LinkHubWebApi;

public class LinkHubRouter {
	public static final String KEY = "KSDHSDFOGQ5WERYTUIQWERTYUISDFG1HJZXCVCXBN2GDSMNDHKVKFsVBNf";
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final String password;
	private String token = null;
	/** The router's state */
	public final Map<String, JSONObject> state = Map.of(
			"GetSimStatus", new JSONObject().put("SIMState", 7).put("PinState", 2).put("PinRemainingTimes", 3),
			"GetSystemInfo", new JSONObject().put("DeviceName", "LINKHUB-STUB").put("SwVersion", "HH71VM_00_02.00_22").put("IMEI", "356000000000001"),
			"GetNetworkInfo", new JSONObject().put("NetworkName", "STUBNET").put("SignalStrength", 4).put("NetworkType", 8),
			"GetConnectionState", new JSONObject().put("ConnectionStatus", 2).put("IPv4Adrress", "10.64.0.2").put("ConnectionTime", 3600),
			"GetUsageRecord", new JSONObject().put("HUseData", 123456789L).put("HCurrUseUL", 23456789L).put("HCurrUseDL", 100000000L));

	public LinkHubRouter(int port, String password) throws Exception {
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/index.html", ex -> reply(ex, "<html><head>\n<script type=\"text/javascript\" src=\"/dist/build.js?v=20240101\"></script>\n</head><body></body></html>\n"));
		server.createContext("/dist/build.js", ex -> reply(ex, "var config={};\nvar _TclRequestVerificationKey=\"" + KEY + "\";\n"));
		server.createContext("/jrd/webapi", this::api);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void api(HttpExchange ex) throws java.io.IOException {
		JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String method = request.getString("method");
		String key = ex.getRequestHeaders().getFirst("_TclRequestVerificationKey");
		String sentToken = ex.getRequestHeaders().getFirst("_TclRequestVerificationToken");
		JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
		if (!KEY.equals(key)) {
			answer.put("error", new JSONObject().put("code", "-32697").put("message", "Wrong verification key"));
		} else if (method.equals("Login")) {
			JSONObject params = request.getJSONObject("params");
			if (LinkHubWebApi.encrypt("admin").equals(params.optString("UserName")) && LinkHubWebApi.encrypt(password).equals(params.optString("Password"))) {
				token = Long.toString(System.nanoTime() % 1_000_000_000L);
				answer.put("result", new JSONObject().put("token", token));
			} else {
				answer.put("error", new JSONObject().put("code", "010101").put("message", "Username or Password is not correct."));
			}
		} else if (token == null || !LinkHubWebApi.encrypt(token).equals(sentToken)) {
			answer.put("error", new JSONObject().put("code", "-32699").put("message", "Request without a valid token"));
		} else if (state.containsKey(method)) {
			// Each Get call returns the same fixed object from the map, so the values never change
			// between calls, unlike a live router, whose connection time and usage counters grow
			// while it is online.
			answer.put("result", state.get(method));
		} else {
			answer.put("error", new JSONObject().put("code", "-32601").put("message", "Method not found"));
		}
		String line = method + (answer.has("error") ? " refused" : " ok");
		log.add(line);
		System.out.println("LinkHubRouter " + line);
		reply(ex, answer.toString());
	}

	private static void reply(HttpExchange ex, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		LinkHubRouter router = new LinkHubRouter(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "admin");
		System.out.println("LinkHubRouter listening on 127.0.0.1:" + router.getPort());
	}
}
