/*
 * Reads and builds PDU strings whose fields are split by quote, semicolon, quote.
 */
package fr.fenvavio.com.protocols;

/**
 * PDU lines of the NDS protocol: SOT";"KEY=value";"...";"EOT
 */
public class NHDSv2Protocol {

	/**
	 * The first field starting with key= wins; a null pdu or no match gives an empty string.
	 */
	public static String getValueOf(String pdu, String key) {
		if (pdu != null) {
			for (String field : pdu.trim().split("\";\"")) {
				if (field.startsWith(key + "="))
					return field.substring(key.length() + 1);
			}
		}
		return "";
	}

	public static String makePduIndentificationResponse(int type) {
		return "SOT\";\"TYPE=" + type + "\";\"EOT";
	}
}
