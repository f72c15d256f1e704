/*
 * Replacement of Eclipse Milo's example client interface (org.eclipse.milo.examples.client), which no
 * registry serves: only what OpcuaClient implements.
 */
package org.eclipse.milo.examples.client;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public interface ClientExample {

	String getEndpointUrl();

	Predicate<EndpointDescription> endpointFilter();

	SecurityPolicy getSecurityPolicy();

	IdentityProvider getIdentityProvider();

	/** Uses the client, then completes the future with it. */
	void run(OpcUaClient client, CompletableFuture<OpcUaClient> future) throws Exception;
}
