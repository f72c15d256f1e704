/*
 * Tests the Blackmagic switcher clients against an AtemSwitcher on a free port, and AMCPClient
 * against a CasparServer. Most steps drive a client and then poll the client's state or the
 * server's log with HyperDeckTest.waitFor, because results arrive after the call returns. The
 * tests cover BMDClient state, commands and uploads, still upload through UploadImageRunnable,
 * MultiViewChange success and timeout, BMDClient's main run in a child JVM, and AMCP play
 * commands.
 */
package fr.sollafen.blackmagic;

import static fr.sollafen.blackmagic.HyperDeckTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import fr.pelsator.com.CasparCG.AMCPClient;
import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import stubs.AtemSwitcher;
import stubs.CasparServer;

class AtemTest {

	/**
	 * Records callbacks as strings in arrival order; onProgress adds nothing, so the list holds
	 * only start, success and fail entries, and it is copy-on-write so the test can read it while
	 * callbacks add to it.
	 */
	static class Recorder implements HSCallBack<HSCallBackResponseBase> {
		final List<String> events = new CopyOnWriteArrayList<>();
		public void onSuccess(HSCallBackResponseBase r) { events.add("success"); }
		public void onFail(HSCallBackResponseBase r) { events.add("fail " + r.getFailReason()); }
		public void onProgress(HSCallBackResponseBase r) { }
		public void onStart(HSCallBackResponseBase r) { events.add("start"); }
	}

	/**
	 * Registers a listener that appends every connection and transfer event, then waits for the
	 * connected event, so connect() returning true is not taken alone as the session being ready.
	 */
	static BMDClient connect(AtemSwitcher atem, List<String> events) throws Exception {
		BMDClient client = new BMDClient("127.0.0.1", atem.getPort(), null);
		client.addEventListener(new BMDClient.BMDListener() {
			public void connected(BMDClient c) { events.add("connected"); }
			public void disconnected(BMDClient c) { events.add("disconnected"); }
			public void transfertFinished(int id, BMDClient c) { events.add("finished " + id); }
			public void transfertError(int id, BMDClient c) { events.add("error " + id); }
		});
		assertTrue(client.connect());
		waitFor(() -> events.contains("connected"), "connected");
		return client;
	}

	@Test
	void stateCommandsAndCamera() throws Exception {
		AtemSwitcher atem = new AtemSwitcher(0);
		List<String> events = new CopyOnWriteArrayList<>();
		BMDClient client = connect(atem, events);
		try {
			assertEquals(AtemSwitcher.PRODUCT, client.getProductId());
			assertEquals("2.30", client.getProductVersion());
			assertEquals("Camera 2", client.getInputs().get(2));
			assertEquals("CAM3", client.getInputsShortName().get(3));
			assertEquals(1, client.getProgramInput(0));

			// The cut swaps program 1 and preview 2, and the auto transition swaps them back; each
			// is polled because the client's state changes some time after the call returns.
			client.doCut();
			waitFor(() -> client.getProgramInput(0) == 2 && client.getPreviewInput(0) == 1, "cut");
			client.doAuto();
			waitFor(() -> client.getProgramInput(0) == 1 && client.getPreviewInput(0) == 2, "auto");
			client.changeProgramInput(5);
			waitFor(() -> atem.program.get(0) == 5 && client.getProgramInput(0) == 5, "program 5");
			client.changeAuxInput(0, BMDStatic.VideoSrc.ME_1_Prog);
			// Selecting ME_1_Prog for aux 0 is read back from the aux map as source number 10010.
			waitFor(() -> Integer.valueOf(10010).equals(client.getAuxActiveInput().get(0)), "aux");

			client.changeMultiViewInput(0, 3, BMDStatic.VideoSrc.Input_4);
			client.changeMultiViewVuMeter(0, 3, true);
			client.changeUpstreamKeyOn(0, 1, true);
			client.changeDownstreamKeyOn(1, true);
			client.setOneAudioChannelMode(BMDStatic.AudioSrc.Input_10);
			waitFor(() -> client.getUpstreamKeyerStatus(0, 1) && client.getDownstreamKeyerStatus(2), "keyers on air");
			waitFor(() -> client.getAudioChannelMode(10) == 1 && client.getAudioChannelMode(1) == 0, "audio mix options");
			client.changeInputName(2, "Studio B", "STB");
			waitFor(() -> "Studio B".equals(client.getInputs().get(2)) && "STB".equals(client.getInputsShortName().get(2)), "input renamed");
			assertTrue(atem.log.containsAll(List.of("CMvI 00030004", "VuMS 00030100", "CKOn 00010100", "CDsL 01010000")));
			assertTrue(atem.log.contains("CAMI 0100000a0100000000000000")); // input 10 on, the others off
			assertTrue(atem.log.contains("CAMI 010000010000000000000000"));

			// Hue 300 and saturation 1200 are sent for camera 1 and read back once that camera
			// appears in the client's camera map.
			client.changeCameraControl(1, "Chip", "Hue-Saturation", 300, 1200, 0, 0);
			waitFor(() -> client.getCameras().containsKey(1), "camera values");
			assertEquals(300, client.getCameras().get(1).getHue());
			assertEquals(1200, client.getCameras().get(1).getSaturation());

			// The next-transition flags are asserted at once, with no wait: keyer 1 is set and
			// keyer 0 stays off.
			client.changeUpstreamKeyNextTransition(0, 1, true);
			assertTrue(client.getUpstreamKeyerOnNextTransitionStatus(1));
			assertFalse(client.getUpstreamKeyerOnNextTransitionStatus(0));
			// _parseCommand feeds a TrPs payload straight to the parser; bytes 4 and 5, 0x01 and
			// 0xC8, give 1 × 256 + 200 = 456 as the transition position.
			client._parseCommand("TrPs", new byte[] { 0, 1, 20, 0, 0x01, (byte) 0xC8, 0, 0 }, 8);
			assertEquals(456, client.getTransitionPosition());
			assertEquals(0, client.getAudioLevels(0)); // no level yet
			assertFalse(client.getProgramTally(4)); // no tally yet
			client._parseCommand("AMMO", new byte[] { 0, 50, 0, 0 }, 4);
			assertEquals(-5600, client.getAudioLevels(0)); // 20 log10(50 / 33000) dB
			// A zero level has no logarithm and reads back as -9000.
			client._parseCommand("AMMO", new byte[] { 0, 0, 0, 0 }, 4);
			assertEquals(-9000, client.getAudioLevels(0));

			// The first upload passes new byte[16] as its hash rather than a digest of its data
			// and is refused with error 11; the second, carrying the real MD5 of its 5000 bytes,
			// must finish and be stored byte for byte, so nothing from the refused upload is mixed
			// in.
			byte[] bad = new byte[3000], good = new byte[5000];
			java.util.Arrays.fill(good, (byte) 7);
			client.sendDataToSwitcher(0, 4, 11, "bad", bad, new byte[16]);
			waitFor(() -> events.contains("error 11"), "upload refused");
			client.sendDataToSwitcher(0, 4, 12, "good", good, java.security.MessageDigest.getInstance("MD5").digest(good));
			waitFor(() -> events.contains("finished 12"), "next upload sends its own bytes");
			assertArrayEquals(good, atem.stills.get(12));
		} finally {
			// Stopping ends the session, which the switcher logs as disconnect, and the client's
			// executor services are shut down before the switcher is closed.
			client.stop();
			client.stopAllExecutorService();
		}
		waitFor(() -> atem.log.contains("disconnect"), "session ended");
		atem.close();
	}

	@Test
	void stillUploadWithSizeAndMd5() throws Exception {
		AtemSwitcher atem = new AtemSwitcher(0);
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(10, 10, 0xffff0000);
		Recorder events = new Recorder();
		// run() is called on the test thread, so the upload has ended when it returns; the 64×36
		// image reaches the switcher as 1920 × 1080 × 4 = 8,294,400 bytes, equal to
		// prepImageForSwitcher's output, named Image 3 and stored under id 77.
		new UploadImageRunnable("127.0.0.1", atem.getPort(), image, 3, 77, events).run();
		assertEquals("success", events.events.get(events.events.size() - 1), events.events.toString());
		assertArrayEquals(BMDStatic.prepImageForSwitcher(image, 1920, 1080), atem.stills.get(77));
		assertTrue(atem.log.stream().anyMatch(l -> l.equals("upload 77 " + 1920 * 1080 * 4 + " bytes accepted name Image 3")));
		assertTrue(atem.log.contains("PLCK 0000000300010000"));
		atem.close();
	}

	@Test
	void multiViewChangeSucceedsOrFails() throws Exception {
		AtemSwitcher atem = new AtemSwitcher(0);
		Recorder ok = new Recorder();
		// MultiViewChange also runs on the test thread and reports start then success, but the
		// later multiview commands may reach the switcher's log after that, hence the wait.
		new MultiViewChange("127.0.0.1", atem.getPort(), ok).run();
		assertEquals(List.of("start", "success"), ok.events);
		waitFor(() -> atem.log.contains("CMvI 01091f41"), "cells 2 to 9 of multiview 1");
		assertTrue(atem.log.contains("CMvI 01020002") && atem.log.contains("CMvI 0105271a"));
		atem.close();

		// Binding then closing a datagram socket leaves a local port with nothing listening, so
		// the second run gets no reply and must end in a fail callback within 15 seconds.
		int silent;
		try (DatagramSocket s = new DatagramSocket(0)) {
			silent = s.getLocalPort();
		}
		Recorder fail = new Recorder();
		long start = System.currentTimeMillis();
		new MultiViewChange("127.0.0.1", silent, fail).run();
		assertTrue(fail.events.get(fail.events.size() - 1).startsWith("fail"), fail.events.toString());
		assertTrue(System.currentTimeMillis() - start < 15000);
	}

	@Test
	void bmdClientMainSetsUpTheSwitcher() throws Exception {
		// BMDClient's main runs in its own JVM on the same classpath, reading the switcher address
		// from atem.host and atem.port; its merged output is drained so a full pipe cannot stall
		// it, and exit code 0 plus the logged commands show the setup ran.
		AtemSwitcher atem = new AtemSwitcher(0);
		Process p = new ProcessBuilder("java", "-Datem.host=127.0.0.1", "-Datem.port=" + atem.getPort(), "-cp",
				System.getProperty("java.class.path"), BMDClient.class.getName()).redirectErrorStream(true).start();
		p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(atem.log.containsAll(List.of("CMvP 01000b00", "CMvI 000f0014", "VuMS 000f0100", "CDsL 00010000", "CDsF 00000bc2")));
		atem.close();
	}

	@Test
	void amcpClientPlaysFiles() throws Exception {
		CasparServer caspar = new CasparServer(0);
		AMCPClient client = new AMCPClient("127.0.0.1", caspar.getPort(), "caspar", 0);
		client.connect();
		client.playFile("AMB");
		client.stop();
		client.play();
		// The four calls after connect log four commands in the asserted order, and the quit line
		// is awaited separately afterwards.
		waitFor(() -> caspar.log.size() == 4, "four commands");
		// The pause gives the server's replies time to arrive before read() takes them.
		Thread.sleep(100);
		client.read(); // replies left unread would make the close a reset, losing the quit line
		client.quit();
		waitFor(() -> caspar.log.contains("quit"), "quit");
		assertEquals(List.of("STOP 1", "PLAY 1 AMB LOOP", "PAUSE 1", "PLAY 1", "quit"), caspar.log);
		assertEquals("AMB", caspar.playing.get("1"));
		caspar.close();
	}
}
