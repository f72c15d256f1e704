/*
 * Runs the FTP-based tools against one FTP server that is started once for the class on port 21.
 * The server serves a temporary root shared by every test, with GUICHET.SYS and 1 created up
 * front. The tests cover the CheckGuichetNyx probe run as a child JVM with its exit codes, an FTP
 * upload with its callback events, Hipponet meeting download and parsing with its retry behaviour,
 * and loading hippodromes from an Excel sheet. Tests put their files under the same root, so
 * folder names must not clash between tests.
 */
package fr.sollafen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.pelsator.nds.plugins.CheckGuichetNyx;
import fr.sollafen.commons.FTPUploadFile;
import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.sollafen.hippsystems.Hippodrome;
import fr.sollafen.hipponet.HipponetFTPClient;
import fr.sollafen.hipponet.HipponetMeeting;
import stubs.FtpLauncher;
import stubs.Loopback;

class FtpToolsTest {
	static final String USER = "ftp-user", PASS = "ftp-pass";
	static File root;
	static FtpLauncher ftp;

	@BeforeAll
	static void start() throws Exception {
		root = Files.createTempDirectory("ftproot").toFile();
		new File(root, "GUICHET.SYS").mkdirs();
		new File(root, "1").mkdirs();
		ftp = new FtpLauncher(21, root, USER, PASS); // CheckGuichetNyx talks to port 21
	}

	@AfterAll
	static void stop() {
		ftp.stop();
	}

	/**
	 * The header has 16 columns; good rows carry 16 fields and bad rows only two. For example,
	 * csv(2, 1) gives three data lines, one of them invalid.
	 */
	static String csv(int good, int bad) {
		StringBuilder sb = new StringBuilder("c1;c2;c3;c4;c5;c6;c7;c8;c9;c10;c11;c12;c13;c14;c15;c16\n");
		for (int i = 0; i < good; i++)
			sb.append(i).append(";a;b;c;d;e;f;g;h;i;j;k;l;m;n;o\n");
		for (int i = 0; i < bad; i++)
			sb.append("bad;").append(i).append('\n');
		return sb.toString();
	}

	static Process checkGuichet(File dir) throws Exception {
		return checkGuichet(dir, PASS);
	}

	/**
	 * Each run uses the given working directory, where CheckGuichetNyx keeps its
	 * CheckGuichetNyx.cache between runs, so calls that share a directory share that state.
	 */
	static Process checkGuichet(File dir, String pass) throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), CheckGuichetNyx.class.getName(),
				"--ip=127.0.0.1", "--user=" + USER, "--pass=" + pass).directory(dir).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p;
	}

	@Test
	void checkGuichetExitCodes() throws Exception {
		File work = Files.createTempDirectory("guichet").toFile();
		File guichet = new File(root, "GUICHET.SYS");
		Files.writeString(new File(guichet, "export1.csv").toPath(), csv(60, 0));
		assertEquals(0, checkGuichet(work).exitValue()); // no previous count yet
		// A second run on the same 60-line file reports that it is waiting for the next update,
		// and the cache now holds the line count; the text after '|' carries the counts.
		Process p = checkGuichet(work);
		assertEquals("Wait for next update. 60 lignes|lignes=60;0;1000;55;50 invalides=0;0;1000;1;2 valides=60;0;1000;1;2",
				new String(p.getInputStream().readAllBytes()).trim());
		assertEquals(0, p.exitValue());
		assertTrue(Files.readString(new File(work, "CheckGuichetNyx.cache").toPath()).contains("LASTDOWNLOADEDFILELINES=60"));
		// With a wrong password the probe reports that the directory doesn't exist and exits with
		// 2.
		p = checkGuichet(work, "wrong");
		assertTrue(new String(p.getInputStream().readAllBytes()).startsWith("Error: Directory doesn't exist"));
		assertEquals(2, p.exitValue()); // the local file of the last run is not checked again

		new File(guichet, "export1.csv").delete();
		// The new file has 60 good rows and 3 bad ones, so the probe counts 63 lines in all, as
		// its message shows.
		Files.writeString(new File(guichet, "export2.csv").toPath(), csv(60, 3));
		new File(guichet, "export2.csv").setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L); // LIST is to the minute
		p = checkGuichet(work);
		String bad = new String(p.getInputStream().readAllBytes());
		assertTrue(bad.startsWith("3 lignes non valide(s) sur 63|"), bad);
		assertEquals(2, p.exitValue());

		// Setting the modification time back 48 hours makes the probe reject the file as too old,
		// and it still exits with 2.
		new File(guichet, "export2.csv").setLastModified(System.currentTimeMillis() - 48 * 3600 * 1000L);
		p = checkGuichet(work);
		String old = new String(p.getInputStream().readAllBytes());
		assertTrue(old.startsWith("Too old file export2.csv"), old);
		assertEquals(2, p.exitValue());
	}

	/**
	 * Records each callback as a string in call order; failures keep their reason and progress
	 * keeps its percentage, so tests can assert on the last one or two entries.
	 */
	static class Recorder implements HSCallBack<HSCallBackResponseBase> {
		final List<String> events = new ArrayList<>();
		public void onSuccess(HSCallBackResponseBase r) { events.add("success"); }
		public void onFail(HSCallBackResponseBase r) { events.add("fail " + r.getFailReason()); }
		public void onProgress(HSCallBackResponseBase r) { events.add("progress " + r.getProgress()); }
		public void onStart(HSCallBackResponseBase r) { events.add("start"); }
	}

	@Test
	void uploadStoresTheBytesOrFails() throws Exception {
		// Random bytes from the fixed seed 7 give the same 300000-byte content on every run;
		// comparing MD5 digests proves the server stored every byte.
		File local = File.createTempFile("clip", ".mp4");
		byte[] data = new byte[300_000];
		new java.util.Random(7).nextBytes(data);
		Files.write(local.toPath(), data);
		Recorder ok = new Recorder();
		new FTPUploadFile("127.0.0.1", 21, "anonymous", "anonymous", local.getPath(), "1/clip.mp4", ok).run();
		// The upload must end with success, right after a final progress event at 100.0.
		assertEquals("success", ok.events.get(ok.events.size() - 1));
		assertEquals("progress 100.0", ok.events.get(ok.events.size() - 2));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		assertArrayEquals(md5.digest(data), md5.digest(Files.readAllBytes(new File(root, "1/clip.mp4").toPath())));

		Recorder missing = new Recorder();
		// No nofolder directory exists under the root, so the upload must end with a fail event
		// and leave no file behind.
		new FTPUploadFile("127.0.0.1", 21, "anonymous", "anonymous", local.getPath(), "nofolder/clip.mp4", missing).run();
		assertTrue(missing.events.get(missing.events.size() - 1).startsWith("fail"), missing.events.toString());
		assertFalse(new File(root, "nofolder/clip.mp4").exists());
	}

	/**
	 * One meeting with three races: races 1 and 2 have arrival lists and race 3 has none, which is
	 * why race 2 is the last finished race and race 3 the next one.
	 */
	static final String MEETING = "{\"meeting\":{\"version\":\"2\",\"number\":1,\"id\":\"M1\",\"sic\":\"123\",\"trackName\":\"VINCENNES\","
			+ "\"shortTrackName\":\"VIN\",\"dateTime\":\"2026-12-18T13:20:00+01:00\",\"dayType\":\"TROT\",\"cancelled\":false,\"races\":["
			+ "{\"number\":1,\"specialty\":\"TROT_ATTELE\",\"discipline\":\"ATTELE\",\"distance\":2700,\"shortName\":\"PRIX A\",\"arrival\":[4,2,9]},"
			+ "{\"number\":2,\"specialty\":\"TROT_MONTE\",\"discipline\":\"MONTE\",\"distance\":2175,\"shortName\":\"PRIX B\",\"arrival\":[1,3]},"
			+ "{\"number\":3,\"specialty\":\"TROT_ATTELE\",\"discipline\":\"ATTELE\",\"distance\":2850,\"shortName\":\"PRIX C\"}]}}";

	@Test
	void hipponetDownloadsAndParsesMeetings() throws Exception {
		// The client is given the current date as its day folder, formatted yyyyMMdd, so the
		// meeting file is placed in a folder of that name.
		String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		File dayDir = new File(root, day);
		dayDir.mkdirs();
		Files.writeString(new File(dayDir, day + "_R1.json").toPath(), MEETING);
		File local = Files.createTempDirectory("hipponet").toFile();
		Recorder events = new Recorder();
		HipponetFTPClient client = new HipponetFTPClient("127.0.0.1", 21, USER, PASS, local.getPath(), day, day + ".*\\.json", 0, events);
		client.run();
		assertEquals("success", events.events.get(events.events.size() - 1));
		assertEquals(1, client.getDownloads().size());
		// The downloaded copy must match the server file byte for byte, and its parsed meeting is
		// reached through getDownloads.
		assertEquals(MEETING, Files.readString(new File(local, day + "_R1.json").toPath()));
		HipponetMeeting meeting = client.getDownloads().get(0).getMeeting();
		assertEquals("VINCENNES", meeting.getTrackName());
		assertEquals(3, meeting.getNextRace().getNumber());
		assertEquals(2, meeting.getLastFinishedRace().getNumber());
		assertEquals(2700, meeting.getRace(1).getDistance());

		// The main entry point takes the host and port from system properties and the password
		// from the HIPPONET_PASS environment variable, with the local directory and the day as
		// arguments.
		ProcessBuilder p = new ProcessBuilder("java", "-Dhipponet.host=127.0.0.1", "-Dhipponet.port=21", "-cp", System.getProperty("java.class.path"),
				HipponetFTPClient.class.getName(), Files.createTempDirectory("main").toString(), day);
		p.environment().put("HIPPONET_PASS", PASS);
		Process run = p.redirectErrorStream(true).start();
		String out = new String(run.getInputStream().readAllBytes());
		assertTrue(run.waitFor(60, TimeUnit.SECONDS));
		// Expects a header line for meeting R1 and a tab-separated line for race 3, whose code
		// R1C3 joins the meeting and race numbers.
		assertTrue(out.contains("R1 - VINCENNES 2026-12-18T13:20:00+01:00") && out.contains("\tR1C3\tTROT_ATTELE\tATTELE\t2850\tPRIX C"), out);
	}

	@Test
	void hipponetRetryListsEachFileOnce() throws Exception {
		File dir = new File(root, "retry");
		dir.mkdirs();
		Files.writeString(new File(dir, "A_R1.json").toPath(), MEETING);
		// The second file holds invalid JSON, so the run must fail with a message naming it, while
		// the valid file is still listed and downloaded only once across the retries.
		Files.writeString(new File(dir, "B_R2.json").toPath(), "{ not json");
		new File(dir, "B_R2.json").setLastModified(System.currentTimeMillis() - 3600_000);
		Recorder events = new Recorder();
		HipponetFTPClient client = new HipponetFTPClient("127.0.0.1", 21, USER, PASS, Files.createTempDirectory("h").toString(), "retry", ".*\\.json", 0, events);
		// A zero retry delay keeps the failing passes from slowing the test.
		client.setRetryDelayMs(0);
		client.run();
		assertTrue(events.events.get(events.events.size() - 1).startsWith("fail Invalid JSON in B_R2.json"), events.events.toString());
		assertEquals(1, client.getDownloads().size());

		// A day folder that is absent on the server fails with a message naming it; the Recorder
		// is reused, so only its last event is checked.
		HipponetFTPClient none = new HipponetFTPClient("127.0.0.1", 21, USER, PASS, Files.createTempDirectory("h").toString(), "19000101", ".*", 0, events);
		none.run();
		assertTrue(events.events.get(events.events.size() - 1).startsWith("fail Day directory doesn't exist: 19000101"));

		// a server that greets then answers nothing: each pass times out and is tried again, the thread is not interrupted
		List<java.net.Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
		// The stub accepts each connection, sends only the greeting and keeps the socket open in
		// held, so with a 300 ms control timeout every attempt times out after login starts.
		try (java.net.ServerSocket silent = Loopback.serve(0, "127.0.0.1", "silent FTP", s -> {
			held.add(s);
			try {
				s.getOutputStream().write("220 ready\r\n".getBytes());
			} catch (java.io.IOException e) {
				// client gone
			}
		})) {
			HipponetFTPClient slow = new HipponetFTPClient("127.0.0.1", silent.getLocalPort(), USER, PASS, Files.createTempDirectory("h").toString(), "retry", ".*", 0, events);
			slow.setControlTimeoutMs(300);
			slow.setRetryDelayMs(0);
			slow.run();
			// Thread.interrupted reads and clears the flag, so the check also leaves the test
			// thread in a clean state.
			assertFalse(Thread.interrupted());
			assertTrue(events.events.get(events.events.size() - 1).startsWith("fail") && !events.events.get(events.events.size() - 1).contains("Interrupted"), events.events.toString());
			// Three held sockets mean the client connected three times in all before reporting the
			// failure.
			assertEquals(3, held.size());
			// The held sockets are closed here, before try-with-resources closes the listening
			// socket.
			for (java.net.Socket s : held)
				s.close();
		}
	}

	@Test
	void hippodromesFromExcel() throws Exception {
		File xlsx = File.createTempFile("hippodromes", ".xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = wb.createSheet();
			// The first row is a header. VINCENNES fills ten columns, the second row has an empty
			// trigram, and CHANTILLY fills only the first three columns.
			String[][] rows = { { "TRI", "NAME", "COUNTRY" }, { "VIN", "VINCENNES", "FRA", "FFSE", "L1", "L2", "vin.png", "75012", "48.8", "2.4" },
					{ "", "NO TRIGRAM", "FRA" }, { "CHA", "CHANTILLY", "FRA" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++)
					row.createCell(c).setCellValue(rows[r][c]);
			}
			wb.write(out);
		}
		LinkedHashMap<String, Hippodrome> list = Hippodrome.loadFromExcelSheet(xlsx.getPath());
		// The map keeps sheet row order and is keyed by name; the header row and the row with an
		// empty first cell are not loaded.
		assertEquals(List.of("VINCENNES", "CHANTILLY"), new ArrayList<>(list.keySet()));
		assertEquals("VIN", list.get("VINCENNES").getHipponetTrigramme());
		// The fourth column of a row is read as the federation.
		assertEquals("FFSE", list.get("VINCENNES").getFederation());
	}
}
