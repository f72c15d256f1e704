/*
 * Stand-in for an NDS server (a device): a TLS server on loopback built on the project's SSLServer.
 * It sends TYPE=IDENT; a TYPE=32 client is asked TYPE=AUTH and gets its replies (a TYPE=MSG reply when
 * started to refuse); a TYPE=40 client gets a HeartBeatEvent, a ClientStatusEvent and a
 * CollectorStatusEvent as Java objects, and the heartbeat it echoes back is logged.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.NdsServer PORT KEYSTORE PASSWORD [refuse]
 */
package stubs;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.fenvavio.com.nds.messages.ClientStatusEvent;
import fr.fenvavio.com.nds.messages.ClientStatusModel;
import fr.fenvavio.com.nds.messages.CollectorStatusEvent;
import fr.fenvavio.com.nds.messages.CollectorStatusModel;
import fr.fenvavio.com.nds.messages.HeartBeatEvent;
import fr.fenvavio.com.nds.messages.NDSMessage;
import fr.fenvavio.com.protocols.NHDSv2Protocol;
import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;

public class NdsServer {
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final SSLServer server;
	private final boolean refuse;

	public NdsServer(int port, String keystore, String password, boolean refuse) throws Exception {
		this.refuse = refuse;
		server = new SSLServer(port, 10000, keystore, password, password, true);
		server.addAcceptListener(e -> new Thread(() -> serve((SSLServerClient) e.getNewValue())).start());
		server.start();
	}

	private void log(String line) {
		log.add(line);
		System.out.println("NdsServer " + line);
	}

	private void serve(SSLServerClient client) {
		try {
			client.write("SOT\";\"TYPE=IDENT\";\"EOT");
			String type = NHDSv2Protocol.getValueOf(client.read(), "TYPE");
			log("TYPE=" + type);
			if (type.equals("32")) {
				client.write("SOT\";\"TYPE=AUTH\";\"EOT");
				log("AUTH " + client.read());
				if (refuse) {
					client.write("SOT\";\"TYPE=MSG\";\"TEXT=Client refused\";\"EOT");
				} else {
					client.write("SOT\";\"TYPE=CONFIG\";\"NAME=stub\";\"EOT");
					client.write("SOT\";\"TYPE=VIEWS\";\"COUNT=0\";\"EOT");
					client.write("SOT\";\"TYPE=READY\";\"EOT");
				}
				client.read();
			} else if (type.equals("40")) {
				client.write(new HeartBeatEvent());
				log("echoed " + ((NDSMessage) client.readObject()).getType());
				ClientStatusEvent clients = new ClientStatusEvent();
				clients.setClientsStatus(new HashMap<>());
				ClientStatusModel player = new ClientStatusModel("player-1");
				player.setConnected(true);
				clients.getClientsStatus().put(player.getUuid(), player);
				client.write(clients);
				CollectorStatusEvent collectors = new CollectorStatusEvent();
				collectors.setCollectorsStatus(new HashMap<>());
				collectors.getCollectorsStatus().put("nagios-1", new CollectorStatusModel("nagios-1"));
				client.write(collectors);
				client.read();
			}
		} catch (Exception e) {
			log("client ended: " + e);
		} finally {
			client.close();
		}
	}

	public void close() throws Exception {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		new NdsServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 && args[3].equals("refuse"));
		System.out.println("NdsServer listening on " + args[0]);
	}
}
