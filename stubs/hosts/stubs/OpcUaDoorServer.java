/*
 * Launcher of Eclipse Milo's OPC UA server SDK (org.eclipse.milo:sdk-server) playing the door controllers'
 * OPC UA server: a no-security endpoint on 127.0.0.1, a user name / password check for the client's
 * credentials, and in namespace 1 one writable Byte variable per site, <SITE>.I1 (0 = closed), under Objects.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.OpcUaDoorServer PORT [SITE ...]
 */
package stubs;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;

public class OpcUaDoorServer {
	public static final String USER = "OPCUA", PASSWORD = "<password>";
	private final OpcUaServer server;

	public OpcUaDoorServer(int port, List<String> sites) throws Exception {
		File pki = Files.createTempDirectory("opcua-pki").toFile();
		DefaultTrustListManager trustList = new DefaultTrustListManager(pki);
		EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
				.setBindAddress("127.0.0.1").setHostname("127.0.0.1").setBindPort(port).setPath("/")
				.setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None)
				.setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
				// the password travels in clear (loopback only): no certificate to encrypt it with
				.addTokenPolicy(new UserTokenPolicy("username", UserTokenType.UserName, null, null, SecurityPolicy.None.getUri())).build();
		OpcUaServerConfig config = OpcUaServerConfig.builder()
				.setApplicationUri("urn:stub:opcua:doors").setApplicationName(LocalizedText.english("Door controllers"))
				.setProductUri("urn:stub:opcua:doors")
				.setEndpoints(Set.of(endpoint))
				.setCertificateManager(new DefaultCertificateManager())
				.setTrustListManager(trustList)
				.setCertificateValidator(new DefaultServerCertificateValidator(trustList))
				.setIdentityValidator(new UsernameIdentityValidator(false, c -> {
					System.out.println("OpcUaDoorServer login " + c.getUsername());
					// One fixed user name and password pair is accepted, anonymous login is off
					// (the false given to the validator), and each attempt prints its user name.
					return USER.equals(c.getUsername()) && PASSWORD.equals(c.getPassword());
				}))
				.build();
		server = new OpcUaServer(config);
		new Doors(server, sites).startup();
		server.startup().get();
	}

	public void stop() throws Exception {
		server.shutdown().get();
	}

	/** The site variables, in the namespace of the server's application URI (index 1). */
	static class Doors extends ManagedNamespaceWithLifecycle {
		private final SubscriptionModel subscriptions;

		Doors(OpcUaServer server, List<String> sites) {
			super(server, server.getConfig().getApplicationUri());
			subscriptions = new SubscriptionModel(server, this);
			getLifecycleManager().addLifecycle(subscriptions);
			getLifecycleManager().addStartupTask(() -> {
				for (String site : sites) {
					UaVariableNode door = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
							.setNodeId(newNodeId(site + ".I1"))
							.setBrowseName(newQualifiedName(site + ".I1"))
							.setDisplayName(LocalizedText.english(site + ".I1"))
							.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_WRITE))
							.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_WRITE))
							.setDataType(Identifiers.Byte)
							.setTypeDefinition(Identifiers.BaseDataVariableType)
							.build();
					// Each door starts at 0 and changes only when a client writes it; the observer
					// only prints the new value, so nothing here drives a door or changes the
					// value on its own.
					door.setValue(new DataValue(new Variant(ubyte(0))));
					door.addAttributeObserver((node, attribute, value) -> System.out.println("OpcUaDoorServer " + site + ".I1 = " + value));
					getNodeManager().addNode(door);
					door.addReference(new Reference(door.getNodeId(), Identifiers.Organizes, Identifiers.ObjectsFolder.expanded(), false));
				}
			});
		}

		@Override
		public void onDataItemsCreated(List<DataItem> items) {
			subscriptions.onDataItemsCreated(items);
		}

		@Override
		public void onDataItemsModified(List<DataItem> items) {
			subscriptions.onDataItemsModified(items);
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> items) {
			subscriptions.onDataItemsDeleted(items);
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> items) {
			subscriptions.onMonitoringModeChanged(items);
		}
	}

	public static void main(String[] args) throws Exception {
		List<String> sites = args.length > 1 ? List.of(args).subList(1, args.length) : List.of("SITE-A", "SITE-B", "SITE-C");
		new OpcUaDoorServer(Integer.parseInt(args[0]), sites);
		System.out.println("OpcUaDoorServer listening on opc.tcp://127.0.0.1:" + args[0] + "/ with " + sites);
		Thread.currentThread().join(); // Milo's threads are daemons
	}
}
