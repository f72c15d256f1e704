/*
 * Tests the Stream Deck code on the PureJavaHidApi class from the test hosts, which lists one Mini
 * and one Original V2, records every report sent to them and presses their keys on demand. The
 * first test runs DeviceManager.main with PNG key images from a temporary assets folder and
 * follows its console output through connection, key events, unplug and replug. The second drives
 * each model class directly and checks the bytes of its image, brightness and reset reports.
 */
package fr.sollafen.com.streamdeck;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import fr.sollafen.com.streamdeck.Transport.HIDAPI;
import fr.sollafen.com.streamdeck.Transport.Transport;
import fr.sollafen.com.streamdeck.devices.StreamDeck;
import fr.sollafen.com.streamdeck.devices.StreamDeckMini;
import fr.sollafen.com.streamdeck.devices.StreamDeckOriginalV2;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

class StreamDeckTest {

	/**
	 * Same polling as HyperDeckTest.waitFor, but with a 15 s limit and 50 ms steps.
	 */
	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(50);
		}
	}

	/**
	 * A 100×100 image of one colour, used both for the asset files and for direct resizing.
	 */
	static BufferedImage image(int rgb) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				img.setRGB(x, y, rgb);
		return img;
	}

	@Test
	void managerFindsDecksDrawsAndReportsKeys() throws Exception {
		File assets = Files.createTempDirectory("assets").toFile();
		ImageIO.write(image(0x2040ff), "png", new File(assets, "Released.png"));
		ImageIO.write(image(0xff4020), "png", new File(assets, "Pressed.png"));
		System.setProperty("streamdeck.assets", assets.getPath());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println from other threads visible in buf right away, which the
		// polling below relies on.
		System.setOut(new PrintStream(buf, true));
		try {
			DeviceManager.main(new String[0]);
			// Splitting on the connected message gives more than two pieces only once it appears
			// at least twice, one per deck.
			waitFor(() -> PureJavaHidApi.device(PureJavaHidApi.MINI) != null && PureJavaHidApi.device(PureJavaHidApi.V2) != null
					&& buf.toString().split("DeviceManager Listener - Connected").length > 2, "both decks connected");
			PureJavaHidApi.StubDevice v2 = PureJavaHidApi.device(PureJavaHidApi.V2);
			waitFor(() -> v2.featureReports.size() > 0, "brightness set");
			assertArrayEquals(new byte[] { 0x03, 0x58, 99 }, java.util.Arrays.copyOf(v2.featureReports.get(0), 3));
			assertEquals(6, v2.outputReports.get(0)[2]); // key 6 drawn
			int drawn = v2.outputReports.size();

			// press calls the device listener directly, so the key messages are already printed
			// when it returns and no wait is needed.
			PureJavaHidApi.press(PureJavaHidApi.V2, 6, true);
			PureJavaHidApi.press(PureJavaHidApi.V2, 6, false);
			PureJavaHidApi.press(PureJavaHidApi.MINI, 2, true);
			String text = buf.toString();
			assertTrue(text.contains("DeviceManager New device added " + PureJavaHidApi.MINI) && text.contains("DeviceManager New device added " + PureJavaHidApi.V2));
			assertTrue(text.contains("Key 6 is pressed\n") && text.contains("Key 6 is released\n") && text.contains("Key 2 is pressed\n"), text);
			assertFalse(text.contains("Key 5 is"));
			assertEquals(drawn * 3, v2.outputReports.size()); // Pressed, then Released drawn again

			// unplug calls the removal listener directly, so the disconnect message is printed at
			// once; plug only lists the deck again, and DeviceManager must find it by itself,
			// hence the wait.
			PureJavaHidApi.unplug(PureJavaHidApi.MINI);
			assertTrue(buf.toString().contains("DeviceManager Listener - Disconnected"));
			PureJavaHidApi.plug(PureJavaHidApi.MINI);
			waitFor(() -> buf.toString().contains("DeviceManager Listener - Reconnected"), "reconnected");
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void modelsSendTheirReports() throws Exception {
		// Vendor 0x0fd9 with product 0x0063 finds the listed Mini, and 0x006d the Original V2.
		Transport.Device miniHid = new HIDAPI().enumerate(0x0fd9, 0x0063).get(0);
		StreamDeck mini = new StreamDeckMini(miniHid);
		Transport.Device v2Hid = new HIDAPI().enumerate(0x0fd9, 0x006d).get(0);
		StreamDeck v2 = new StreamDeckOriginalV2(v2Hid);
		mini.open();
		v2.open();
		PureJavaHidApi.StubDevice miniStub = PureJavaHidApi.device(PureJavaHidApi.MINI);
		PureJavaHidApi.StubDevice v2Stub = PureJavaHidApi.device(PureJavaHidApi.V2);

		// The Mini takes BMP images starting with 'B': 54 header bytes plus 80 × 80 pixels × 3
		// bytes = 19,254 bytes.
		byte[] bmp = mini.createResizedCopy(image(0x00ff00), true);
		assertEquals('B', bmp[0]);
		assertEquals(54 + 80 * 80 * 3, bmp.length);
		mini.setKeyImage(3, bmp);
		List<byte[]> pages = miniStub.outputReports;
		// The test expects 1008 image bytes per 1024-byte page, so the count rounds up: (19,254 +
		// 1007) / 1008 = 20 pages.
		assertEquals((bmp.length + 1007) / 1008, pages.size());
		for (int i = 0; i < pages.size(); i++) {
			assertEquals(1024, pages.get(i).length);
			// Each page header holds its index in byte 2, 1 in byte 4 on the last page only, and
			// key 3 in byte 5.
			assertArrayEquals(new byte[] { 0x02, 0x01, (byte) i, 0, (byte) (i == pages.size() - 1 ? 1 : 0), 3 }, java.util.Arrays.copyOf(pages.get(i), 6));
		}
		mini.setKeyImage(6, bmp); // the Mini's keys are 0-5
		// Key 6 is out of range for the Mini, so no page is added and the count stays at 20.
		assertEquals((bmp.length + 1007) / 1008, pages.size());
		// Brightness 150 is asked for, yet the first feature report carries 99; the reset report
		// comes second.
		mini.setBrightness(150);
		mini.reset();
		assertArrayEquals(new byte[] { 0x05, 0x55, (byte) 0xaa, (byte) 0xd1, 0x01, 99 }, java.util.Arrays.copyOf(miniStub.featureReports.get(0), 6));
		assertArrayEquals(new byte[] { 0x0B, 0x63 }, java.util.Arrays.copyOf(miniStub.featureReports.get(1), 2));

		// The V2 takes JPEG images, which start with 0xFF 0xD8.
		byte[] jpeg = v2.createResizedCopy(image(0xff0000), true);
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		v2.setKeyImage(14, jpeg);
		byte[] last = v2Stub.outputReports.get(v2Stub.outputReports.size() - 1);
		// V2 pages hold 1016 image bytes each, so the last page carries what the full pages leave;
		// its header gives key 14, the last-page flag, that length low byte first, then the page
		// index.
		int lastLength = jpeg.length - (v2Stub.outputReports.size() - 1) * 1016;
		assertArrayEquals(new byte[] { 0x02, 0x07, 14, 1, (byte) lastLength, (byte) (lastLength >> 8), (byte) (v2Stub.outputReports.size() - 1), 0 },
				java.util.Arrays.copyOf(last, 8));
		v2.reset();
		assertArrayEquals(new byte[] { 0x03, 0x02 }, java.util.Arrays.copyOf(v2Stub.featureReports.get(0), 2));
		mini.close();
		v2.close();
	}
}
