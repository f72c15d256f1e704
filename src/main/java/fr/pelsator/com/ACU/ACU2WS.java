/*
 * Publishes the ACUWebservice SOAP endpoint on an embedded JDK HTTP server that listens on all
 * interfaces at port 1234 under the /acu path, puts HTTP Basic authentication in front of it, and
 * then keeps the main thread alive forever.
 */
package fr.pelsator.com.ACU;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.xml.ws.Endpoint;

public class ACU2WS {

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = 1234;

		// The second argument is the socket backlog, and it reuses the port value, 1234; requests
		// are handled on a cached pool that grows with load.
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("0.0.0.0", port), port);
		httpServer.setExecutor(Executors.newCachedThreadPool());
		HttpContext httpContext = httpServer.createContext("/acu");
		// Basic authentication: acu.wsuser / acu.wspassword (without a password every call is refused)
		httpContext.setAuthenticator(new BasicAuthenticator("acu") {
			@Override
			public boolean checkCredentials(String user, String password) {
				// The user name defaults to "operator" when acu.wsuser is unset, and both checks
				// must pass for the request to go through.
				return user.equals(System.getProperty("acu.wsuser", "operator")) && password.equals(System.getProperty("acu.wspassword"));
			}
		});
		Endpoint endpoint = Endpoint.create(new ACUWebservice());
		// Binds the SOAP handler to the authenticated context, so each web service call passes the
		// Basic check first.
		endpoint.publish(httpContext);
		httpServer.start();

		// The main thread only sleeps, so main never returns while the server runs.
		while(true)
			Thread.sleep(1000);
	}

}
