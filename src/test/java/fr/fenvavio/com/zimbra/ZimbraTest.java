/*
 * Tests the calendar client against a stub Zimbra server that is started fresh for each test on a
 * free port, loaded from a calendar XML file and accepting one set of credentials. The tests check
 * the task model built from the calendar. They check that an appointment edit made through the
 * client reaches the server and updates the existing TaskModel in place, notifying its observers.
 * They also check that a removal on the server drops the task on the next updateModel, the body
 * parser's key=value rules, and that a wrong password fails.
 */
package fr.fenvavio.com.zimbra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.fenvavio.com.zimbra.model.TaskEventBodyParser;
import fr.fenvavio.com.zimbra.model.TaskModel;
import stubs.ZimbraServer;

class ZimbraTest {
	ZimbraServer server;
	String url;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the stub bind any free port, which is read back through getPort to build the
		// base URL.
		server = new ZimbraServer(0, new File("stubs/zimbra-calendar.xml"), "operator", "secret");
		url = "http://127.0.0.1:" + server.getPort();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void modelBuiltFromTheCalendar() throws Exception {
		ZimbraApiStub zimbra = new ZimbraApiStub(url, "Calendar", "operator", "secret", "-1", "6");
		HashMap<String, TaskModel> tasks = zimbra.getModel().getTasks();
		assertEquals(2, tasks.size());
		// Task keys begin with the server's appointment id, as server.appointment("101") and
		// server.remove("201") below show.
		TaskModel news = tasks.get("101-102");
		assertEquals("Morning news", news.getTaskObject());
		assertEquals("Studio A", news.getTag());
		assertEquals(Instant.parse("2026-12-18T07:00:00Z"), news.getStartTime().toInstant());
		assertEquals(Instant.parse("2026-12-18T08:00:00Z"), news.getEndTime().toInstant());
		// The command joins the source and destination route mnemonics with " - ", as "CAM 2" and
		// "PARIS" become "CAM 2 - PARIS" in the next test.
		assertEquals("CAM 1 - MONTREAL", news.getCommand());
		assertTrue(news.isAuto());
		assertTrue(news.isValidated());
		assertEquals("Anne Martin", news.getParticipants().get(0).getName());
		assertEquals("paul.durand@example.org", news.getParticipants().get(1).getEmail());
		// An appointment without route fields gives an empty command, not null.
		assertEquals("", tasks.get("201-202").getCommand());
		assertEquals("operator:Calendar", zimbra.getModel().getAgendaId());
	}

	@Test
	void modificationAndRemovalSeenOnRefresh() throws Exception {
		ZimbraApiStub zimbra = new ZimbraApiStub(url, "Calendar", "operator", "secret", "-1", "6");
		TaskModel news = zimbra.getModel().getTasks().get("101-102");
		AtomicInteger changes = new AtomicInteger();
		news.addObserver((o, arg) -> changes.incrementAndGet());
		// The body uses the same semicolon-separated key=value format that TaskEventBodyParser
		// reads; the two false flags must show up as isAuto and isValidated turning false.
		zimbra.authenticateAndModifyAppointmentText("101-102", "20270315T090000Z", "20270315T100000Z", "Late news",
				"validation_status=false;switch_auto=false;route_src_mnemonic=CAM 2;route_dst_mnemonic=PARIS;");
		assertEquals("Late news", server.appointment("101").getChild("inv").getChild("comp").getAttributeValue("name"));
		// assertSame proves the refresh updates the existing object instead of replacing it, so
		// the observer added above still gets the change.
		assertSame(news, zimbra.getModel().getTasks().get("101-102"));
		assertEquals("Late news", news.getTaskObject());
		assertEquals(Instant.parse("2027-03-15T09:00:00Z"), news.getStartTime().toInstant()); // edited once, not a series
		assertEquals("CAM 2 - PARIS", news.getCommand());
		assertFalse(news.isAuto());
		assertFalse(news.isValidated());
		assertTrue(changes.get() > 0);

		TaskModel check = zimbra.getModel().getTasks().get("201-202");
		server.remove("201");
		zimbra.updateModel();
		// After the refresh the removed task's object reports not updated and leaves the map,
		// while the task still on the server reports updated.
		assertFalse(check.isUpdated());
		assertFalse(zimbra.getModel().getTasks().containsKey("201-202"));
		assertTrue(zimbra.getModel().getTasks().get("101-102").isUpdated());
	}

	@Test
	void bodyParserRules() {
		// Traced: "a=1" and "c=3" are kept, "b=x=y" holds two '=' and is dropped, the empty
		// segment is skipped, and "d" has no '=' and is dropped.
		HashMap<String, String> map = TaskEventBodyParser.parseEventBody("a=1;b=x=y;;c=3;d");
		assertEquals("1", map.get("a"));
		assertEquals("3", map.get("c"));
		assertFalse(map.containsKey("b"));
		assertFalse(map.containsKey("d"));
		// main prints sample parse results to System.out, so stdout is swapped for a buffer and
		// restored in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			TaskEventBodyParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("route_src_mnemonic -> SRC 1"));
		assertTrue(buf.toString().contains("validation_date -> 2013/07/24 00:00:00"));
	}

	@Test
	void wrongPasswordGetsNoCalendar() {
		// The stub logs both requests, showing that the client tried authentication and then the
		// calendar fetch before the constructor failed.
		assertThrows(Exception.class, () -> new ZimbraApiStub(url, "Calendar", "operator", "wrong", "-1", "6"));
		assertTrue(server.log.contains("POST /service/soap/AuthRequest"));
		assertTrue(server.log.contains("GET /home/operator/Calendar.xml"));
	}
}
