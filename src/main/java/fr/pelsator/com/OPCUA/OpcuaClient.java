/*
 * Acts as a ClientExample callback: its URL, endpoint filter and identity methods configure the
 * connection, and run receives an OpcUaClient. run connects and then performs the one action
 * chosen beforehand: browsing the address space from the root folder, writing 1 to a door node, or
 * reading that node. It stores text results in retour, completes the future and disconnects.
 * Callers set the endpoint and action before running and read getRetour afterwards, and since an
 * instance holds one result, each operation uses its own instance.
 */
package fr.pelsator.com.OPCUA;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.eclipse.milo.examples.client.ClientExample;
import org.eclipse.milo.examples.client.ClientExampleRunner;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OPC UA client that browses the server, reads or writes a door node.
 */
public class OpcuaClient implements ClientExample {


	/**
	 * Holds the string identifier of a node in namespace 1, used by read and write; BROWSE ignores
	 * it.
	 */
	private   String endpoint ="";

	/**
	 * Action performed when the client runs.
	 */
	public enum ACTION {BROWSE,OPENDOOR,READDOOR};
	private ACTION action = ACTION.BROWSE;
	public boolean success = false;

	/**
	 * Holds the browse list or the read value; OPENDOOR leaves it as "".
	 */
	private   String retour = "";

	public static void main(String[] args) throws Exception {
		OpcuaClient example =  new OpcuaClient();
		example.setAction(ACTION.BROWSE);
		new ClientExampleRunner(example, false).run();
	}


	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public Predicate<EndpointDescription> endpointFilter() {
		// Keeps only server endpoints whose security policy URI matches None, so the connection is
		// unsecured.
		return e -> getSecurityPolicy().getUri().equals(e.getSecurityPolicyUri());
	}

	public SecurityPolicy getSecurityPolicy() {
		return SecurityPolicy.None;
	}

	@Override
	public String getEndpointUrl() {
		// This default URL is used whenever the opcua.url property is unset.
		return System.getProperty("opcua.url", "opc.tcp://172.16.127.21:4840/");
	}

	@Override
	public IdentityProvider getIdentityProvider() {
		return new UsernameProvider("OPCUA", "<password>");
	}

	@Override
	public void run(OpcUaClient client, CompletableFuture<OpcUaClient> future) throws Exception {
		// synchronous connect
		client.connect().get();

		// The action must be set before the runner calls run, and only one action runs per
		// connection.
		switch (action) {
		case BROWSE :
			System.out.println("Browse start");
			// start browsing at root folder
			sb = new StringBuilder();
			// sb was just replaced, so the list holds only this browse's results; the recursive
			// browseNode appends to it.
			browseNode("", client, Identifiers.RootFolder);
			retour = sb.toString();
			System.out.println("Browse end");
			break;
		case OPENDOOR :
			System.out.println("Open start");
			// A failed write throws out of run, which skips the future completion and disconnect
			// below.
			write(client,endpoint);
			System.out.println("Open end");
			break;
		case READDOOR :
			System.out.println("Read start");
			retour = read(client,endpoint);
			System.out.println("Read end");
			break;
		default:
			System.out.println("No action is defined as " + action);
			break;
		}


		// The future is completed before disconnecting, and disconnect is awaited so that run
		// returns only after the session closes.
		future.complete(client);
		client.disconnect().get();

	}


	/**
	 * Reads the value of the variable node in namespace 1.
	 *
	 * @param client connected client
	 * @param nodeEndpoint string identifier of the node
	 * @return the value as text
	 * @throws UaException if the node cannot be read
	 */
	private String read(OpcUaClient client,String nodeEndpoint) throws UaException {
		// The node is addressed as a string identifier in namespace index 1, for example NodeId(1,
		// "SITE.I1").
		UaVariableNode node = client.getAddressSpace().getVariableNode(new NodeId(1, nodeEndpoint));
		logger.info("DataType={}", node.getDataType());
		DataValue value  = node.readValue();
		logger.info("Value={}", value);
		logger.info("Variant={}", value.getValue().getDataType());
		logger.info("Value Transmitted={}", value.getValue().getValue().toString());
		return value.getValue().getValue().toString();
	}



	private void  write(OpcUaClient client,String nodeEndpoint) throws UaException {
		// create value to write: 1 opens the door

		UByte unsignedByte = UByte.valueOf(1);
		// The value goes out as an OPC UA Byte (unsigned 8-bit) wrapped in a Variant and a
		// DataValue.
		Variant v = new Variant(unsignedByte);
		DataValue dv = new DataValue(v);
		// write synchronously

		CompletableFuture<StatusCode>  f = client.writeValue(new NodeId(1, nodeEndpoint), dv);
		try {
			// Blocks until the server acknowledges the write.
			StatusCode  statusCodes = f.get();
			if (statusCodes.isGood()) {
				logger.info("Wrote '{}'", v);
			} else {
				logger.info("ERROR Status code '{}'", statusCodes);
				// A status that is not good becomes an exception, so callers see the failure and
				// not a silent success.
				throw new UaException(statusCodes);
			}
			logger.info("Value={}", dv);
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			// Interruption and execution failures are wrapped so that write only ever throws
			// UaException.
			throw new UaException(e);
		}

	}

	/**
	 * Serves as the accumulator shared by run and the recursive browseNode; it stays null until
	 * the first browse.
	 */
	StringBuilder sb;

	/**
	 * Walks the tree depth-first; the indent grows by two spaces per level and only shapes the log
	 * output.
	 */
	private void browseNode(String indent, OpcUaClient client, NodeId browseRoot) {
		// Follows forward references of every type (subtypes included) but returns only Object and
		// Variable nodes, with all result fields filled in.
		BrowseDescription browse = new BrowseDescription(
				browseRoot,
				BrowseDirection.Forward,
				Identifiers.References,
				true,
				Unsigned.uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()),
				Unsigned.uint(BrowseResultMask.All.getValue())
				);

		try {
			BrowseResult browseResult = client.browse(browse).get();

			List<ReferenceDescription> references = ConversionUtil.toList(browseResult.getReferences());			

			// Each child is descended only when its expanded node id maps through the local
			// namespace table; children that do not map are listed but not visited.
			for (ReferenceDescription rd : references) {
				logger.info("{} Node={} Type={} NSIndex={} Identifier={}", indent, rd.getBrowseName().getName(), rd.getTypeDefinition(),rd.getNodeId().getNamespaceIndex(),rd.getNodeId().getIdentifier().toString());
				String id =rd.getNodeId().getIdentifier().toString();
				// Collects only identifiers ending in ".I1". replace removes every occurrence, so
				// "SITE.I1" becomes "SITE" and "A.I1B.I1" becomes "AB".
				if(id.endsWith(".I1")) {
					System.out.println(id);
					sb.append(id.replace(".I1", "")).append("\n");
				}
				// recursively browse to children
				rd.getNodeId().toNodeId(client.getNamespaceTable())
				.ifPresent(nodeId -> browseNode(indent + "  ", client, nodeId));
			}
		} catch (InterruptedException | ExecutionException e) {
			// A failed browse is logged and skips only that node's subtree, and its siblings are
			// still visited by the caller's loop.
			logger.error("Browsing nodeId={} failed: {}", browseRoot, e.getMessage(), e);
		}
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public ACTION getAction() {
		return action;
	}

	/**
	 * Must be called before the client runs, since run reads the action only once.
	 */
	public void setAction(ACTION action) {
		this.action = action;
	}

	public String getRetour() {
		return retour;
	}

	public void setRetour(String retour) {
		this.retour = retour;
	}

}
