/*
 * Serves OPCUAWebservice over SOAP on port 1235 under /opcua behind HTTP Basic authentication.
 * Worker threads come from a cached pool built with NameableThreadFactory and the "HTTP-SRV" name.
 * If a command-line argument is given, a browse and a door status read for that site run once as a
 * startup check, and their failures are logged without stopping the server. Any setup exception is
 * printed and rethrown.
 */
package fr.pelsator.com.OPCUA;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import fr.sollafen.blackmagic.NameableThreadFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.ws.Endpoint;

public class OPCUA2WS {

	public static void main(String[] args) throws Exception {

		try {

			int port = 1235;
			// As in the ACU server, the backlog argument reuses the port value.
			HttpServer httpServer = HttpServer.create(new InetSocketAddress("0.0.0.0", port), port);
			ThreadFactory threadFactory = new NameableThreadFactory("HTTP-SRV");
			httpServer.setExecutor(Executors.newCachedThreadPool(threadFactory));
			HttpContext httpContext = httpServer.createContext("/opcua");
			// Basic authentication: opcua.wsuser / opcua.wspassword (without a password every call is refused)
			httpContext.setAuthenticator(new BasicAuthenticator("opcua") {
				@Override
				public boolean checkCredentials(String user, String password) {
					// The user name defaults to "operator" when opcua.wsuser is unset.
					return user.equals(System.getProperty("opcua.wsuser", "operator")) && password.equals(System.getProperty("opcua.wspassword"));
				}
			});
			OPCUAWebservice ws = new OPCUAWebservice();
			Endpoint endpoint = Endpoint.create(ws);
			endpoint.publish(httpContext);
			httpServer.start();

			// args[0] is taken as a site identifier; the status string it returns is discarded, so
			// only the console output shows the result.
			if(args.length>0 ) {
				try {
					ws.browse();
					ws.getDoorStatus(args[0]);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// The main thread only sleeps, so the process keeps serving until it is killed.
			while(true)
				Thread.sleep(1000);

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing lets main end with the setup error after it has been printed.
			throw e;
		}
	}

}
