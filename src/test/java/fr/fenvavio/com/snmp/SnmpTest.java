package fr.fenvavio.com.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel;
import fr.fenvavio.com.snmp.models.SnmpInstalledSoftWareModel;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel;
import fr.fenvavio.com.snmp.models.SnmpProcessModel;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.com.snmp.workers.SnmpProcess;
import fr.fenvavio.com.snmp.workers.SnmpSystem;

class SnmpTest {
	/**
	 * Shared by all tests; started once in start and stopped in stop.
	 */
	static Snmpd agent, neighbour;
	/**
	 * An OID the tests set and read back as an integer; each writer resets it to 0 afterwards.
	 */
	static final String DOOR = ".1.3.6.1.4.1.6302.2.1.2.14.2.0";

	@BeforeAll
	static void start() throws Exception {
		// The same port is used on both addresses, since freePort checks it is free on each.
		int port = Snmpd.freePort();
		agent = new Snmpd("127.0.0.1", port);
		neighbour = new Snmpd("127.0.0.2", port);
	}

	@AfterAll
	static void stop() throws Exception {
		agent.close();
		neighbour.close();
	}

	/**
	 * Transport address in the udp:host/port form that SnmpClient takes.
	 */
	String udp() {
		return "udp:127.0.0.1/" + agent.port;
	}

	@Test
	void clientGetSetWalkV2cAndV3() throws Exception {
		SnmpClient v2 = new SnmpClient(udp(), "public", 2, null);
		assertEquals("stub-router", v2.get(".1.3.6.1.2.1.1.5.0").getVariable().toString());
		assertEquals(2, v2.walk(".1.3.6.1.2.1.47.1.1.1.1.2").size());
		SnmpClient rw = new SnmpClient(udp(), "private", 2, null);
		// The private community may write; the public one then reads the new value.
		assertTrue(rw.set(DOOR, "Integer32", "1"));
		assertEquals(1, v2.get(DOOR).getVariable().toInt());
		assertTrue(rw.set(DOOR, "Integer32", "0"));
		// Version 3 with authentication and privacy passphrases reaches the same data.
		SnmpClient v3 = new SnmpClient(udp(), "snmpuser", 3, null, "AuthMD5", "authpassphrase", "PrivAES128", "privpassphrase");
		assertEquals("stub-router", v3.get(".1.3.6.1.2.1.1.5.0").getVariable().toString());
		assertEquals(2, v3.walk(".1.3.6.1.2.1.47.1.1.1.1.13").size());
		assertTrue(v3.set(DOOR, "Integer32", "0"));
		// the per-VLAN form: community@context
		SnmpClient ctx = new SnmpClient(udp(), "public", 2, "2");
		// The request under context 2 goes unanswered and surfaces as a RuntimeException.
		assertThrows(RuntimeException.class, () -> ctx.get(".1.3.6.1.2.1.1.5.0"));
	}

	@Test
	void scanHostFillsTheInventory() throws Exception {
		SnmpHost host = new SnmpHost("127.0.0.1", agent.port, "public", 2);
		// All ten scan flags on; a successful scan returns true.
		assertTrue(host.scanHost(true, true, true, true, true, true, true, true, true, true));
		assertTrue(host.isReachableBySnmp);
		assertEquals("stub-router", host.systemModel.sysName);
		assertTrue(host.systemModel.sysDescr.startsWith("Linux"));
		assertFalse(host.interfacesModel.isEmpty());
		assertTrue(host.interfacesModel.values().stream().anyMatch(i -> "lo".equals(i.ifName)));
		assertEquals(4000000000L, host.interfacesModel.get(1).inOctets); // the 64 bits counter, not the 32 bits one
		assertEquals("00:11:22:33:44:55", host.interfacesModel.get(1).getClientMac()); // VLAN 2 does not answer
		assertFalse(host.storagesModel.isEmpty());
		assertFalse(host.routesModel.isEmpty());
		assertTrue(host.processModel.values().stream().anyMatch(p -> "snmpd".equals(p.getName()) && p.isCpuCapable() && p.isMemCapable()));
		// Each process model serialises to an hrSWRun element.
		assertEquals("hrSWRun", host.processModel.values().iterator().next().toXml().getName());
		assertTrue(host.installedSoftWareModel.values().stream().anyMatch(s -> s.type == SnmpInstalledSoftWareModel.hrSWType.application));
		assertEquals("WS-C2960X-24TS", host.entityPhysicalModel.get(1).getEntPhysicalModelName());
		assertEquals("FOC1234X0AB", host.entityPhysicalModel.get(1).getEntPhysicalSerialNum());
		org.jdom2.Element entity = host.entityPhysicalModel.get(1).toXml();
		assertEquals("entPhysical", entity.getName());
		// A vendor type the agent does not provide comes out as an empty attribute.
		assertEquals("", entity.getAttributeValue("entPhysicalVendorType"));
		// CDP entries are keyed by strings such as "1.1", and the cached address is formatted as
		// dotted IPv4.
		assertEquals("127.0.0.2", host.cdpModel.get("1.1").getCdpCacheAddressFormated());
		assertEquals("neighbour-switch", host.cdpModel.get("1.1").getCdpCacheDeviceId());
		assertEquals("SEP001122334466", host.cdpModel.get("1.2").getCdpCacheDeviceId());
		// VRF routes sit in three nested maps keyed by VRF name, an address and a CIDR prefix.
		SnmpMplsL3VpnModel route = host.mplsV3VpnModel.get("syrhano-renater").get("194.57.245.90").get("193.49.8.0/24");
		assertEquals(3, route.mplsL3VpnVrfRteInetCidrIfIndex);
		assertEquals(20, route.mplsL3VpnVrfRteInetCidrMetric1);
		assertEquals(SnmpTools.RowStatus.active, route.mplsL3VpnVrfRteInetCidrStatus);
		// A metric the agent leaves unset reads as 0.
		assertEquals(0, route.mplsL3VpnVrfRteInetCidrMetric5);
		assertEquals("00:11:22:33:44:55", host.ipMacAssociation.get("00:11:22:33:44:55").getMacAddress());
		assertEquals("127.0.0.2", host.ipMacAssociation.get("00:11:22:33:44:55").getIp());
		SnmpIpNetToPhysicalModel phone = host.ipNetToPhysical.get("127.1.4.5");
		assertEquals(1, phone.ipNetToPhysicalIfIndex);
		assertEquals("127.1.4.5", phone.ipNetToPhysicalNetAddress);
		assertEquals("00:11:22:33:44:66", phone.ipNetToPhysicalPhysAddress);
		// No address-table entry may have an empty physical address.
		for (SnmpIpNetToPhysicalModel peer : host.ipNetToPhysical.values())
			assertFalse(peer.ipNetToPhysicalPhysAddress.isEmpty());
		assertNotNull(host.interfacesModel.values().iterator().next().toXml());
		// A version 1 scan still finds the interfaces.
		SnmpHost v1 = new SnmpHost("127.0.0.1", agent.port, "public", 1);
		assertTrue(v1.scanHost(true, true, true, true, true, true, true, true, true, true));
		assertTrue(v1.interfacesModel.values().stream().anyMatch(i -> "lo".equals(i.ifName)));
	}

	@Test
	void processWithoutPerfTableIsNotCapable() throws Exception {
		// The noperf community lists processes, but none of them is CPU or memory capable.
		HashMap<Integer, SnmpProcessModel> processes = SnmpProcess.getProcess(new SnmpClient(udp(), "noperf", 2, null));
		assertFalse(processes.isEmpty());
		assertTrue(processes.values().stream().noneMatch(p -> p.isCpuCapable() || p.isMemCapable()));
	}

	@Test
	void cdpScanReachesTheNeighbour() {
		SnmpCDPScan scan = new SnmpCDPScan("127.0.0.1", agent.port, "public", 2, 1);
		scan.run();
		assertTrue(scan.getResults().containsKey("127.0.0.2"));
		assertTrue(scan.getResults().get("127.0.0.2").isReachableBySnmp);
	}

	@Test
	void toolsDecodeTheVrfIndex() {
		// Standard output is captured so the lines SnmpTools.main prints can be checked, and
		// restored in finally even on failure.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			SnmpTools.main(new String[0]);
		} catch (Exception e) {
			fail(e);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		assertEquals("syrhano-renater", lines[0]);
		// lines[1] is skipped; the third line holds the prefix and the fourth the address.
		assertEquals("193.49.8.0.24.2.0.0", lines[2]);
		assertEquals("194.57.245.90", lines[3]);
	}

	@Test
	void wrongCommunityAndSilentPortFail() throws Exception {
		long t = System.currentTimeMillis();
		// A wrong community yields null rather than an exception.
		assertNull(SnmpSystem.isSNMP("127.0.0.1", agent.port, "wrong", 2, null, null, null, null, null));
		// A free port has no agent: scanHost still returns true but marks the host unreachable and
		// leaves systemModel null.
		SnmpHost host = new SnmpHost("127.0.0.1", Snmpd.freePort(), "public", 2);
		assertTrue(host.scanHost());
		assertFalse(host.isReachableBySnmp);
		assertNull(host.systemModel);
		// Both failures together must finish within 15 seconds, bounding the timeouts and retries
		// used.
		assertTrue(System.currentTimeMillis() - t < 15000);
	}
}
