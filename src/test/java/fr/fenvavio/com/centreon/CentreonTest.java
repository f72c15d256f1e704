/*
 * Drives the CentreonCLAPI wrapper against the executable at stubs/centreon, which keeps the
 * objects it is told to create in the file named by the CENTREON_STATE environment variable. Each
 * test starts from an emptied state file, adds objects, then reads them back through
 * getConfiguration and related calls. Other tests cover the command buffer written to
 * /tmp/importCentreonNNI.conf, a refused password, a command that never answers, and an SNMP scan
 * whose XML and CSV outputs land in the working directory.
 */
package fr.fenvavio.com.centreon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.fenvavio.com.snmp.Snmpd;

class CentreonTest {
	static final String CLAPI = new File("stubs/centreon").getAbsolutePath();
	/**
	 * CENTREON_STATE must be set; new File(null) throws NullPointerException when the class loads.
	 */
	static final File STATE = new File(System.getenv("CENTREON_STATE"));

	/**
	 * JUnit builds a fresh test instance, and so a fresh wrapper, for each test method.
	 */
	CentreonCLAPI clapi = new CentreonCLAPI(CLAPI, "admin", "centreon", false);

	@BeforeEach
	void emptyState() throws Exception {
		// Truncating the shared state file keeps objects from one test out of the next.
		Files.write(STATE.toPath(), new byte[0]);
	}

	@Test
	void addedObjectsAreReadBackWithInheritance() throws Exception {
		clapi.addHostTemplate("tpl-snmp", "SNMP template", "", "public", "2");
		clapi.addHost("sw1", "switch 1", "127.0.0.3", "tpl-snmp", "Central", "", "lab", "", "");
		clapi.addService("sw1", "ping", "check_ping", "Ping", "generic-service", "!200,20%!500,60%");
		clapi.setServiceActivated("sw1", "ping", false);
		clapi.addServiceGroup("sg", "group");
		// A duplicate add is reported through the returned text rather than an exception.
		assertEquals("Already exist", clapi.addServiceGroup("sg", "group"));
		// execCommands takes the directory holding the state file, with a trailing slash, and
		// returns true on success.
		assertTrue(clapi.execCommands(Arrays.asList("HOST;setparam;sw1;host_passive_checks_enabled;1"), STATE.getParent() + "/"));
		clapi.setHostAddress("sw1", "127.0.0.4");

		CentreonCLAPI.CentreonConfiguration conf = clapi.getConfiguration(10);
		CentreonCLAPI.HostConfiguration host = conf.hostConfigurations.get("sw1");
		assertEquals("127.0.0.4", host.ipaddress);
		assertEquals(List.of("tpl-snmp"), host.templates);
		assertEquals("public", host.snmpCommunity);
		// The template's version was given as "2" and comes back as "2c", and the host inherits
		// the template's community.
		assertEquals("2c", host.snmpVersion);
		assertTrue(host.active);
		assertTrue(host.hostPassiveChecksEnabled);
		// The ping service was deactivated above while the host itself stays active.
		assertFalse(host.services.get("ping").active);
		assertTrue(conf.hostTemplates.containsKey("tpl-snmp"));
		assertTrue(clapi.getPollerList().contains("Central"));
		assertTrue(clapi.applyCFG("1").contains("POLLERRELOAD 1: OK"));
	}

	@Test
	void commandBufferWritesAndImportsItsFile() throws Exception {
		// While buffering, commands are held back: the state file stays empty until
		// stopCommandBuffer(true) writes them to the import file and runs it.
		clapi.startCommandBuffer();
		clapi.addHostgroup("HG_LAB", "Lab");
		clapi.downtimeHost("maintenance", "sw1");
		assertTrue(Files.readString(STATE.toPath()).isEmpty());
		assertTrue(clapi.stopCommandBuffer(true));
		// Each hostgroup add becomes two lines, the ADD and a setparam turning hg_activate on.
		assertTrue(Files.readString(Paths.get("/tmp/importCentreonNNI.conf")).startsWith("HG;ADD;HG_LAB;Lab\nHG;setparam;HG_LAB;hg_activate;1\n"));
		assertEquals("Lab", clapi.getConfiguration(10).hostGroups.get("HG_LAB"));
		assertTrue(Files.readString(STATE.toPath()).contains("DOWNTIME;ADDHOST;maintenance;sw1"));
		// Once the buffer is stopped, commands reach the state file at once.
		clapi.addHostgroup("HG_AFTER", "After");
		assertTrue(Files.readString(STATE.toPath()).contains("HG;ADD;HG_AFTER;After"));
		// Stopping again with nothing buffered leaves the import file empty.
		assertTrue(clapi.stopCommandBuffer(false));
		assertTrue(Files.readString(Paths.get("/tmp/importCentreonNNI.conf")).isEmpty());
	}

	@Test
	void wrongPasswordFails() {
		CentreonCLAPI wrong = new CentreonCLAPI(CLAPI, "admin", "wrong", false);
		assertThrows(CentreonCLAPIException.class, () -> wrong.getConfiguration(10));
		// The failure message must not carry the password that was passed in.
		assertFalse(assertThrows(CentreonCLAPIException.class, () -> wrong.addHostgroup("HG", "x")).getMessage().contains("wrong"));
	}

	@Test
	void silentCommandTimesOut() throws Exception {
		File silent = File.createTempFile("clapi", ".sh");
		// The script prints nothing for 20 seconds, and exportCFG must throw within the 5-second
		// bound below, so the wrapper gives up on silent commands well before the script ends.
		Files.writeString(silent.toPath(), "#!/bin/sh\nexec sleep 20\n");
		silent.setExecutable(true);
		long t = System.currentTimeMillis();
		assertThrows(CentreonCLAPIException.class, () -> new CentreonCLAPI(silent.getPath(), "admin", "centreon", false).exportCFG(1));
		assertTrue(System.currentTimeMillis() - t < 5000);
	}

	@Test
	void scanSavesXmlThatTheExtractTurnsIntoCsv() throws Exception {
		clapi.addHostTemplate("tpl-snmp", "SNMP template", "", "public", "2");
		clapi.addHost("sw1", "switch 1", "127.0.0.3", "tpl-snmp", "Central", "", "lab", "", "");
		File xml = new File("centreonScan.xml"), csv = new File("output.csv");
		try (Snmpd agent = new Snmpd("127.0.0.3", 161)) {
			new CentreonCLAPIStandaloneApp().updateCentreonDb(CLAPI, "admin", "centreon");
			assertTrue(Files.readString(xml.toPath()).contains("stub-router"));
			// The password "centreon" must not appear as element text in the saved scan.
			assertFalse(Files.readString(xml.toPath()).contains("centreon<"));
			assertTrue(Files.readString(xml.toPath()).contains("<ifName>lo</ifName>"));
			new NdsScanExtract().updateCentreonDb(CLAPI, "admin", "centreon");
			List<String> rows = Files.readAllLines(csv.toPath());
			// Three lines, one of them the sw1 chassis row with its fields joined by semicolons.
			assertEquals(3, rows.size());
			assertTrue(rows.contains("sw1;stub-router;1;Chassis;core;Stub chassis;1.0;V01;WS-C2960X-24TS;FOC1234X0AB;15.2(7)E;null"), rows.toString());
		} finally {
			// Both outputs are written to the working directory, so they are removed even when an
			// assertion fails.
			xml.delete();
			csv.delete();
		}
	}
}
