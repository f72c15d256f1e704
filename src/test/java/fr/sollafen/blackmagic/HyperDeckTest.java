/*
 * Tests HyperDeskStudioMiniClient against a HyperDeckServer on a free port, and
 * HyperDeckStudioFTPClient against an FTP server over a temporary folder. Listener callbacks are
 * recorded as strings in Events, and waitFor polls them or the server's log because replies are
 * handled after each call returns. The tests cover the handshake, transport commands, slot and
 * format handling, the clips get version fallback, connection state under auto-reconnect, and a
 * resumed FTP download.
 */
package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import stubs.FtpLauncher;
import stubs.HyperDeckServer;

class HyperDeckTest {

	/**
	 * Polls the condition every 20 ms for up to 10 s and fails with what as the message; the
	 * deadline is checked only while the condition is false. AtemTest reuses it.
	 */
	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(20);
		}
	}

	/**
	 * Clip and slot callbacks keep their argument in the string so a test can wait for one clip
	 * name or slot.
	 */
	static class Events implements HyperDeskStudioMiniClient.HDSListener {
		final List<String> list = new CopyOnWriteArrayList<>();
		public void connected(HyperDeskStudioMiniClient s) { list.add("connected"); }
		public void disconnected(HyperDeskStudioMiniClient s) { list.add("disconnected"); }
		public void clip(HyperDeskStudioMiniClient s, String clip) { list.add("clip " + clip); }
		public void play(HyperDeskStudioMiniClient s) { list.add("play"); }
		public void stopped(HyperDeskStudioMiniClient s) { list.add("stopped"); }
		public void record(HyperDeskStudioMiniClient s) { list.add("record"); }
		public void error(HyperDeskStudioMiniClient s) { list.add("error"); }
		public void slot(HyperDeskStudioMiniClient s, HyperDeskStudioMiniClient.HyperDeckSlot slot) { list.add("slot " + slot); }
	}

	@Test
	void deckControlAndEvents() throws Exception {
		// With false the deck answers clips get version 2; the fallback test passes true, which
		// leaves the client on version 1.
		HyperDeckServer deck = new HyperDeckServer(0, false);
		HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", deck.getPort(), "deck1", 1, "1080i50", false);
		Events events = new Events();
		client.addEventListener(events);
		client.connect();
		try {
			// The handshake counts as done once slot 1 is reported and the model is known; by then
			// the client has subscribed to transport notifications and asked for device, slot and
			// transport info.
			waitFor(() -> events.list.contains("slot SLOT1") && "HyperDeck Studio Mini".equals(client.getModel()), "handshake");
			assertTrue(deck.log.containsAll(List.of("notify: transport: true", "device info", "slot info", "transport info")));
			assertTrue(client.isConnected());
			assertEquals("Stub Deck", client.getDeviceName());
			assertEquals("01:00:00", client.getRecordingTime());

			client.play();
			// The clip name after play comes from a clips get version 2 request, which this server
			// accepts.
			waitFor(() -> events.list.contains("play") && events.list.contains("clip Intro.mov"), "play and clip name through clips get v2");
			assertTrue(deck.log.contains("clips get: version: 2"));
			client.record("Test");
			waitFor(() -> events.list.contains("record") && events.list.contains("clip Test"), "record with a name");
			assertTrue(deck.log.contains("record: name: Test"));
			client.stop();
			waitFor(() -> events.list.contains("stopped"), "stopped");
			waitFor(() -> client.getStatus() == HyperDeskStudioMiniClient.HyperDeckStatus.STOPPED, "deck stopped");
			// stopAndRecord on a deck that is already stopped must still send the record command
			// named Take2.
			client.stopAndRecord("Take2");
			waitFor(() -> deck.log.contains("record: name: Take2"), "record after a stop that changes nothing");
			client.stop();

			// a slot info about the other slot does not change the active slot nor its recording time
			client.getSlotInfo(2);
			waitFor(() -> deck.log.contains("slot info: slot id: 2"), "slot 2 asked");
			client.getTransportInfo();
			// No event marks the end of these replies, so a fixed pause gives them time before
			// checking that the active slot and recording time are unchanged.
			Thread.sleep(200);
			assertEquals(HyperDeskStudioMiniClient.HyperDeckSlot.SLOT1, client.getActiveSlot());
			assertEquals("01:00:00", client.getRecordingTime());
			assertEquals("SD2", client.getSlotState(HyperDeskStudioMiniClient.HyperDeckSlot.SLOT2).getVolumeName());

			// Formatting takes two steps: format(true) leads to a token the client keeps, and
			// confirmFormat uses it, after which the server sets its formatted flag.
			client.format(true);
			waitFor(() -> client.getLastFormatToken() != null, "format token");
			assertTrue(client.confirmFormat());
			waitFor(() -> deck.formatted, "formatted");

			// An unknown command draws an error reply that reaches the listener as error.
			client.writeToHyperDeck("bogus command");
			waitFor(() -> events.list.contains("error"), "syntax error reported");

			// With active control off, the count of stops must reach four and still be four after
			// a further 100 ms, so no late stop arrives.
			client.setActiveControl(false);
			client.stop();
			client.stop(true);
			waitFor(() -> deck.log.stream().filter("stop"::equals).count() == 4, "forced stop");
			Thread.sleep(100);
			assertEquals(4, deck.log.stream().filter("stop"::equals).count());
		} finally {
			// The client quits before the server closes whether the test passes or fails.
			client.quit();
			deck.close();
		}
	}

	@Test
	void clipNameFallsBackToVersion1() throws Exception {
		HyperDeckServer deck = new HyperDeckServer(0, true);
		HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", deck.getPort(), "deck2", 1, "", false);
		Events events = new Events();
		client.addEventListener(events);
		client.connect();
		try {
			waitFor(() -> events.list.contains("connected"), "connected");
			// The server built with true leads the client to fall back to a bare clips get and
			// record protocol version 1 before the clip name arrives.
			client.play(2, 100, false, true, false);
			waitFor(() -> events.list.contains("clip Interview.mov"), "clip name through clips get v1");
			assertEquals(1, client.getClipsProtocolVersion());
			assertTrue(deck.log.contains("clips get"));
		} finally {
			client.quit();
			deck.close();
		}
	}

	@Test
	void reconnectingClientIsNotConnected() throws Exception {
		HyperDeckServer deck = new HyperDeckServer(0, false);
		HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", deck.getPort(), "deck3", 1, "", false);
		// Auto-reconnect is on, so the check is that after the server goes away, reconnect
		// attempts do not leave isConnected true.
		client.setAutoReconnect(true);
		Events events = new Events();
		client.addEventListener(events);
		client.connect();
		try {
			waitFor(client::isConnected, "connected");
			deck.close();
			waitFor(() -> events.list.contains("disconnected"), "disconnected");
			assertFalse(client.isConnected());
		} finally {
			client.quit();
		}
	}

	@Test
	void ftpListAndDownload() throws Exception {
		File root = Files.createTempDirectory("deck").toFile();
		new File(root, "1").mkdirs();
		new File(root, "2").mkdirs();
		byte[] clip = new byte[700_000];
		new java.util.Random(3).nextBytes(clip);
		Files.write(new File(root, "1/Intro.mov").toPath(), clip);
		Files.write(new File(root, "2/Other.mov").toPath(), new byte[10]);
		Files.write(new File(root, "2/notes.txt").toPath(), new byte[3]);
		int port;
		// Binding then closing a server socket yields a free TCP port that is handed to the FTP
		// server up front.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpLauncher ftp = new FtpLauncher(port, root, "deck", "deck");
		try {
			File local = Files.createTempDirectory("local").toFile();
			// Only names matching .*\.mov are listed, so notes.txt is left out and each clip comes
			// back with its slot folder as path.
			HyperDeckStudioFTPClient client = new HyperDeckStudioFTPClient("127.0.0.1", port, local.getPath() + "/", ".*\\.mov");
			List<HyperDeckFile> files = client.listFiles();
			assertEquals(List.of("1/Intro.mov", "2/Other.mov"), files.stream().map(f -> f.getPath() + "/" + f.getName()).sorted().toList());
			HyperDeckFile intro = files.stream().filter(f -> f.getName().equals("Intro.mov")).findFirst().get();
			assertEquals(clip.length, intro.getSize());
			// a partial download left by an earlier attempt is resumed
			Files.write(new File(local, "Intro.mov.part").toPath(), java.util.Arrays.copyOf(clip, 200_000));
			List<String> calls = new CopyOnWriteArrayList<>();
			// download returns only after the transfer, since the callback list is checked right
			// after it without waiting.
			client.download(intro, new HSCallBack<HSCallBackResponseBase>() {
				public void onSuccess(HSCallBackResponseBase r) { calls.add("success"); }
				public void onFail(HSCallBackResponseBase r) { calls.add("fail " + r.getFailReason()); }
				public void onProgress(HSCallBackResponseBase r) { }
				public void onStart(HSCallBackResponseBase r) { calls.add("start"); }
			});
			assertEquals("success", calls.get(calls.size() - 1), calls.toString());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Equal MD5s show the finished file holds all 700,000 source bytes although 200,000
			// came from the earlier partial file, and no .part file remains.
			assertArrayEquals(md5.digest(clip), md5.digest(Files.readAllBytes(new File(local, "Intro.mov").toPath())));
			assertFalse(new File(local, "Intro.mov.part").exists());
		} finally {
			ftp.stop();
		}
	}
}
