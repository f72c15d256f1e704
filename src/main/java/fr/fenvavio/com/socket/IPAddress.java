/*
 * Checks dotted IPv4 text and converts it to four raw bytes.
 */
package fr.fenvavio.com.socket;

public class IPAddress {

	public static boolean validateIPv4(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/**
	 * Expects valid input; values above 127 wrap to negative bytes, e.g. 200 becomes -56.
	 */
	public static byte[] asBytes(String ip) {
		String[] parts = ip.split("\\.");
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i]);
		return bytes;
	}
}
