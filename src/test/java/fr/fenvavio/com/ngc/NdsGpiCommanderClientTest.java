package fr.fenvavio.com.ngc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.GpiCommander;

class NdsGpiCommanderClientTest {
	/**
	 * Pins 16 and 18 go off, then both on, in this order.
	 */
	static final List<String> PULSE = List.of("16,False", "18,False", "16,True", "18,True");

	/** What the "Next on Main & Backup" button does. */
	static void clickNextOnMainAndBackup(String host1, String host2, int port) throws Exception {
		// One Tempo is shared by both threads; they are started before run() is called on this
		// thread, and each join waits at most 10 seconds.
		NdsGpiCommanderClient.Tempo observable = new NdsGpiCommanderClient.Tempo();
		NdsGpiCommanderClient.gpicommand a = new NdsGpiCommanderClient.gpicommand(host1, port, observable);
		NdsGpiCommanderClient.gpicommand b = new NdsGpiCommanderClient.gpicommand(host2, port, observable);
		a.start();
		b.start();
		observable.run();
		a.join(10000);
		b.join(10000);
	}

	@Test
	void pulseReachesBothCommanders() throws Exception {
		GpiCommander main = new GpiCommander("127.0.0.1", 0);
		// Port 0 lets the main server pick a free port, which the backup then binds on its own
		// address.
		GpiCommander backup = new GpiCommander("127.0.0.2", main.getPort());
		try {
			clickNextOnMainAndBackup("127.0.0.1", "127.0.0.2", main.getPort());
			assertEquals(PULSE, main.log);
			assertEquals(PULSE, backup.log);
			// After the pulse both pins read true.
			assertTrue(main.pins.get(16) && backup.pins.get(18));
			NdsGpiCommanderClient client = new NdsGpiCommanderClient("127.0.0.1", main.getPort());
			// setChannelMasterA and setChannelMasterB return the server's reply text for pins 16
			// and 18.
			assertEquals("GPI 16 OFF", client.setChannelMasterA(false));
			assertEquals("GPI 18 ON", client.setChannelMasterB(true));
			client.close();
		} finally {
			main.close();
			backup.close();
		}
	}

	@Test
	void aCommanderDownLeavesTheOtherRunning() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GpiCommander main = new GpiCommander("127.0.0.1", port);
		try {
			long start = System.currentTimeMillis();
			clickNextOnMainAndBackup("127.0.0.1", "127.0.0.2", port);
			assertEquals(PULSE, main.log);
			// The failing connection must not hold the click up to the 10-second joins.
			assertTrue(System.currentTimeMillis() - start < 10000);
		} finally {
			main.close();
		}
	}
}
