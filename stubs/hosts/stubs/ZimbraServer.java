/*
 * Stand-in for a Zimbra server, which no registry serves: a JDK HttpServer on loopback holding one user and
 * one calendar loaded from a data file of <appt> elements (stubs/zimbra-calendar.xml).
 * POST /service/soap/AuthRequest answers an AuthResponse with a token, or a SOAP fault for a wrong password;
 * GET /home/<user>/<calendar>.xml?zauthtoken=... answers the appointments, only with a valid token;
 * POST /service/soap/ModifyAppointmentRequest (appointment in its id attribute) changes the stored appointment's name, times
 * and body and raises its sequence number (token in the SOAP header).
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.ZimbraServer PORT stubs/zimbra-calendar.xml [USER PASSWORD]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZimbraServer {
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final String user, password;
	private final Element items;
	private final List<String> tokens = new CopyOnWriteArrayList<>();

	public ZimbraServer(int port, File calendar, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		items = new SAXBuilder().build(calendar).detachRootElement();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored appointment of this id. */
	public synchronized Element appointment(String id) {
		for (Element appt : items.getChildren("appt"))
			if (appt.getAttributeValue("id").equals(id))
				return appt;
		return null;
	}

	public synchronized void remove(String id) {
		items.removeContent(appointment(id));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		log.add(ex.getRequestMethod() + " " + path);
		System.out.println("ZimbraServer " + ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			if (path.equals("/service/soap/AuthRequest")) {
				Element body = soapBody(ex);
				if (user.equals(text(body, "account")) && password.equals(text(body, "password"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					reply(ex, 200, envelope("<AuthResponse xmlns=\"urn:zimbraAccount\"><authToken>" + token
							+ "</authToken><lifetime>172800000</lifetime></AuthResponse>"));
				} else {
					reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>authentication failed for ["
							+ text(body, "account") + "]</faultstring><detail><Error xmlns=\"urn:zimbra\"><Code>account.AUTH_FAILED</Code></Error></detail></soap:Fault>"));
				}
			} else if (path.equals("/home/" + user + "/" + path.substring(path.lastIndexOf('/') + 1)) && path.endsWith(".xml")) {
				String query = ex.getRequestURI().getQuery();
				String token = query == null ? "" : query.replaceAll(".*zauthtoken=([^&]*).*", "$1");
				if (tokens.contains(token)) {
					String xml;
					synchronized (this) {
						// All stored appointments are returned as the data file holds them; query
						// parameters other than zauthtoken, such as a date range, are ignored.
						xml = new XMLOutputter().outputString(items);
					}
					reply(ex, 200, xml);
				} else {
					reply(ex, 401, "must authenticate");
				}
			} else if (path.equals("/service/soap/ModifyAppointmentRequest")) {
				Document doc = new SAXBuilder().build(ex.getRequestBody());
				String token = text(doc.getRootElement(), "authToken");
				if (!tokens.contains(token)) {
					reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>no valid authtoken present</faultstring></soap:Fault>"));
					return;
				}
				Element request = find(doc.getRootElement(), "ModifyAppointmentRequest");
				String id = request.getAttributeValue("id");
				Element comp = find(request, "comp");
				log.add("modify " + id + " " + comp.getAttributeValue("name"));
				synchronized (this) {
					Element appt = null;
					for (Element a : items.getChildren("appt"))
						if (id.equals(a.getAttributeValue("id") + "-" + a.getChild("inv").getAttributeValue("id")) || id.equals(a.getAttributeValue("id")))
							appt = a;
					if (appt == null) {
						reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>no such appointment: " + id + "</faultstring></soap:Fault>"));
						return;
					}
					Element stored = appt.getChild("inv").getChild("comp");
					appt.getChild("inv").setAttribute("seq", Integer.toString(Integer.parseInt(appt.getChild("inv").getAttributeValue("seq")) + 1));
					stored.setAttribute("name", comp.getAttributeValue("name"));
					for (String se : new String[] { "s", "e" }) {
						String d = find(comp, se).getAttributeValue("d");
						stored.getChild(se).setAttribute("d", d).setAttribute("u", Long.toString(millis(d)));
					}
					stored.removeChild("descHtml"); // the request's plain body replaces the whole body
					if (stored.getChild("desc") == null)
						stored.addContent(new Element("desc"));
					stored.getChild("desc").setText(text(request, "content"));
					reply(ex, 200, envelope("<ModifyAppointmentResponse xmlns=\"urn:zimbraMail\" calItemId=\"" + appt.getAttributeValue("id")
							+ "\" invId=\"" + appt.getAttributeValue("id") + "-" + appt.getChild("inv").getAttributeValue("id") + "\"/>"));
				}
			} else {
				reply(ex, 404, "no such resource");
			}
		} catch (Exception e) {
			reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e + "</faultstring></soap:Fault>"));
		}
	}

	/** Zimbra's local date-time form, yyyyMMdd'T'HHmmss, in UTC with a trailing Z. */
	static long millis(String d) {
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
		// A time without a trailing Z is read in this JVM's default zone; a tz attribute in the
		// request is not looked at.
		ZoneId zone = d.endsWith("Z") ? ZoneOffset.UTC : ZoneId.systemDefault();
		return LocalDateTime.parse(d.replace("Z", ""), f).atZone(zone).toInstant().toEpochMilli();
	}

	private static Element soapBody(HttpExchange ex) throws Exception {
		return new SAXBuilder().build(ex.getRequestBody()).getRootElement();
	}

	private static Element find(Element root, String name) {
		for (Element e : root.getDescendants(Filters.element()))
			if (e.getName().equals(name))
				return e;
		return null;
	}

	private static String text(Element root, String name) {
		Element e = find(root, name);
		return e == null ? null : e.getTextTrim();
	}

	private static String envelope(String body) {
		return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", text.startsWith("<soap") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		ZimbraServer server = new ZimbraServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? args[2] : "operator", args.length > 3 ? args[3] : "secret");
		System.out.println("ZimbraServer listening on " + server.getPort());
	}
}
