/*
 * Replacement of Eclipse Milo's example client runner (org.eclipse.milo.examples.client), which no registry
 * serves: creates the client from the example's endpoint URL, endpoint filter and identity provider with
 * Milo's sdk-client, hands it to the example, waits for it, disconnects, then exits the program.
 * The boolean of the constructor (Milo's runner starts an embedded example server with it) is taken and unused:
 * the server is always the one at the example's endpoint URL.
 */
package org.eclipse.milo.examples.client;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;

public class ClientExampleRunner {
	private final ClientExample clientExample;

	public ClientExampleRunner(ClientExample clientExample, boolean serverRequired) {
		this.clientExample = clientExample;
	}

	/** Runs the example once on a new client and returns when it is done and disconnected. */
	protected void runExample() throws Exception {
		OpcUaClient client = OpcUaClient.create(clientExample.getEndpointUrl(),
				endpoints -> endpoints.stream().filter(clientExample.endpointFilter()).findFirst(),
				builder -> builder.setApplicationName(LocalizedText.english("network-tools OPC UA client"))
						.setApplicationUri("urn:network-tools:opcua:client")
						.setIdentityProvider(clientExample.getIdentityProvider())
						.setRequestTimeout(uint(5000)).build());
		CompletableFuture<OpcUaClient> future = new CompletableFuture<>();
		try {
			clientExample.run(client, future);
			future.get(30, TimeUnit.SECONDS);
		} finally {
			client.disconnect().get(5, TimeUnit.SECONDS);
		}
	}

	public void run() {
		int status = 0;
		try {
			runExample();
		} catch (Throwable t) {
			t.printStackTrace();
			status = 1;
		}
		System.exit(status);
	}
}
