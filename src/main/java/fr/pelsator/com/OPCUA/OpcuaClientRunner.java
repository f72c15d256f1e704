package fr.pelsator.com.OPCUA;

import org.eclipse.milo.examples.client.ClientExampleRunner;

/**
 * Runs an OpcuaClient action once and returns to its caller, the program going on.
 */
public class OpcuaClientRunner extends ClientExampleRunner {

	public OpcuaClientRunner(OpcuaClient client, boolean serverRequired) {
		super(client, serverRequired);
	}

	@Override
	public void run() {
		try {
			runExample();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
