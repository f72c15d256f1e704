/*
 * Helper of the TCP stand-ins: a server socket on a loopback address whose daemon thread hands each client to its own thread.
 */
package stubs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class Loopback {

	public static ServerSocket serve(int port, String address, String name, Consumer<Socket> client) throws Exception {
		ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName(address));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> client.accept(s)).start();
				} catch (Exception e) {
					// closed
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return server;
	}
}
