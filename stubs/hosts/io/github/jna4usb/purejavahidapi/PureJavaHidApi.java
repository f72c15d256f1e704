/*
 * Stand-in for the one class of the purejavahidapi library (io.github.jna4usb:purejavahidapi) that reaches the
 * USB HID hardware, for a machine without Stream Decks: on the test classpath, before the library's jar, it lists
 * one stand-in deck of each model (Stream Deck Mini 0fd9:0063 and Original V2 0fd9:006d), opens them as HidDevice
 * objects of the library's own type that record every output and feature report sent to them, and delivers input
 * reports to their listener as the library does on Linux (without the report id): the key presses and releases
 * that a test asks for with press(), or that a run by hand writes as lines "SERIAL KEY press|release" or
 * "SERIAL remove" / "SERIAL plug" in the file named by the property streamdeck.stub.input
 * (default /tmp/streamdeck-stub-input), which is read and deleted every 200 ms.
 */
package io.github.jna4usb.purejavahidapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PureJavaHidApi {
	public static final String MINI = "MINI-STUB-0001", V2 = "V2-STUB-0001";
	private static final Map<String, HidDeviceInfo> plugged = new ConcurrentHashMap<>();
	private static final Map<String, StubDevice> opened = new ConcurrentHashMap<>();

	/** An open stand-in deck: what was sent to it */
	public static class StubDevice extends HidDevice {
		public final List<byte[]> outputReports = new CopyOnWriteArrayList<>();
		public final List<byte[]> featureReports = new CopyOnWriteArrayList<>();
		private final byte[] keys;

		StubDevice(HidDeviceInfo info) {
			m_HidDeviceInfo = info;
			m_Open = true;
			keys = new byte[info.getProductId() == 0x0063 ? 6 : 15];
		}

		@Override
		public int setOutputReport(byte reportID, byte[] data, int length) {
			outputReports.add(java.util.Arrays.copyOf(data, length));
			System.out.println("PureJavaHidApi stub " + m_HidDeviceInfo.getSerialNumberString() + " output report " + hex(data, 8));
			return length;
		}

		@Override
		public int setFeatureReport(byte reportId, byte[] data, int length) {
			byte[] report = new byte[length + 1];
			report[0] = reportId;
			System.arraycopy(data, 0, report, 1, length);
			return setFeatureReport(report, report.length);
		}

		@Override
		public int setFeatureReport(byte[] data, int length) {
			featureReports.add(java.util.Arrays.copyOf(data, length));
			System.out.println("PureJavaHidApi stub " + m_HidDeviceInfo.getSerialNumberString() + " feature report " + hex(data, 8));
			return length;
		}

		@Override
		public int getFeatureReport(byte[] data, int length) {
			return 0;
		}

		@Override
		public void close() {
			m_Open = false;
			opened.remove(m_HidDeviceInfo.getSerialNumberString(), this);
		}

		/** An input report as the Linux library delivers it: no report id; the V2's states after 3 header bytes */
		void key(int key, boolean pressed) {
			keys[key] = (byte) (pressed ? 1 : 0);
			byte[] report = keys.length == 6 ? keys.clone() : new byte[3 + keys.length];
			if (keys.length != 6) {
				report[1] = (byte) keys.length;
				System.arraycopy(keys, 0, report, 3, keys.length);
			}
			if (m_InputReportListener != null)
				m_InputReportListener.onInputReport(this, (byte) 1, report, report.length);
		}

		private static String hex(byte[] data, int n) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Math.min(n, data.length); i++)
				sb.append(String.format("%02x ", data[i]));
			return sb.append("(").append(data.length).append(" bytes)").toString();
		}
	}

	static {
		plug(MINI);
		plug(V2);
		Thread watcher = new Thread(PureJavaHidApi::watch, "PureJavaHidApi stub input");
		watcher.setDaemon(true);
		watcher.start();
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static List<HidDeviceInfo> enumerateDevices() {
		return new ArrayList<>(plugged.values());
	}

	public static HidDevice openDevice(HidDeviceInfo info) throws IOException {
		if (!plugged.containsKey(info.getSerialNumberString()))
			throw new IOException("No such device " + info.getPath());
		StubDevice device = new StubDevice(info);
		opened.put(info.getSerialNumberString(), device);
		return device;
	}

	/** The open stand-in deck of this serial number, or null */
	public static StubDevice device(String serial) {
		return opened.get(serial);
	}

	/** Plugs a stand-in deck in again (or for the first time) */
	public static void plug(String serial) {
		HidDeviceInfo info = new HidDeviceInfo();
		info.m_SerialNumberString = serial;
		info.m_VendorId = 0x0fd9;
		info.m_ProductId = (short) (serial.equals(MINI) ? 0x0063 : 0x006d);
		info.m_Path = "/dev/hidraw-stub-" + serial;
		info.m_ProductString = serial.equals(MINI) ? "Stream Deck Mini" : "Stream Deck";
		plugged.put(serial, info);
	}

	/** Unplugs a stand-in deck: its open device reports the removal */
	public static void unplug(String serial) {
		plugged.remove(serial);
		StubDevice device = opened.remove(serial);
		if (device != null && device.m_DeviceRemovalListener != null)
			device.m_DeviceRemovalListener.onDeviceRemoval(device);
	}

	/** A key press or release on an open stand-in deck */
	public static void press(String serial, int key, boolean pressed) {
		StubDevice device = opened.get(serial);
		if (device != null)
			device.key(key, pressed);
	}

	private static void watch() {
		File input = new File(System.getProperty("streamdeck.stub.input", "/tmp/streamdeck-stub-input"));
		while (true) {
			try {
				Thread.sleep(200);
				if (!input.exists())
					continue;
				List<String> lines = Files.readAllLines(input.toPath());
				input.delete();
				for (String line : lines) {
					String[] w = line.trim().split("\\s+");
					if (w.length == 3)
						press(w[0], Integer.parseInt(w[1]), w[2].equals("press"));
					else if (w.length == 2 && w[1].equals("remove"))
						unplug(w[0]);
					else if (w.length == 2 && w[1].equals("plug"))
						plug(w[0]);
				}
			} catch (Exception e) {
				System.out.println("PureJavaHidApi stub input: " + e);
			}
		}
	}
}
