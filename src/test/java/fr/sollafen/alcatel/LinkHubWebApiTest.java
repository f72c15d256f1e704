/*
 * Tests LinkHubWebApi against a LinkHubRouter on a free local port. The first test points main at
 * the router through the linkhub.host property and captures standard output, then checks the
 * printed sections and the router's ordered request log. The second checks that a wrong password
 * throws JSONException after the login request alone.
 */
package fr.sollafen.alcatel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

import stubs.LinkHubRouter;

class LinkHubWebApiTest {

	@Test
	void readsTheRouterState() throws Exception {
		// Port 0 lets the router take any free port, read back with getPort; the second argument
		// is the password it accepts, so "admin" logs in here and fails in the second test.
		LinkHubRouter router = new LinkHubRouter(0, "admin");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setProperty("linkhub.host", "127.0.0.1:" + router.getPort());
			System.setOut(new PrintStream(buf));
			LinkHubWebApi.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("linkhub.host");
			router.stop();
		}
		String printed = buf.toString();
		for (String line : List.of("SIM status", "  SIMState = 7", "System info", "  DeviceName = LINKHUB-STUB", "Network info",
				"  NetworkName = STUBNET", "Connection state", "  ConnectionStatus = 2", "Usage record", "  HUseData = 123456789"))
			assertTrue(printed.contains(line + "\n"), printed);
		assertEquals(List.of("Login ok", "GetSimStatus ok", "GetSystemInfo ok", "GetNetworkInfo ok", "GetConnectionState ok", "GetUsageRecord ok"), router.log);
	}

	@Test
	void wrongPasswordEndsAtLogin() throws Exception {
		LinkHubRouter router = new LinkHubRouter(0, "secret");
		try {
			assertThrows(JSONException.class, () -> new LinkHubWebApi().getModel("127.0.0.1:" + router.getPort(), "admin"));
			assertEquals(List.of("Login refused"), router.log);
		} finally {
			router.stop();
		}
	}
}
