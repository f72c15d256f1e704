/*
 * Static helpers that turn SNMP string renderings, either colon-separated hex or dot-separated
 * character codes, back into readable text. Both helpers return their input unchanged when it does
 * not match the expected form.
 */
package fr.fenvavio.com.snmp;

import java.io.IOException;

import org.apache.commons.codec.binary.Hex;

/**
 * Ce ne sont que des outils
 * 
 */
public final class SnmpTools {

	public enum RowStatus {
		na, active;
	}

	public static void main(String[] args) throws IOException {
		
		System.out.println(intToString("15.115.121.114.104.97.110.111.45.114.101.110.97.116.101.114"));
		String[] split = "15.115.121.114.104.97.110.111.45.114.101.110.97.116.101.114.1.4.193.49.8.0.24.2.0.0.1.4.194.57.245.90".split("\\.1\\.4\\.");
		for(String s : split) {System.out.println(s);}
	}
	
	/**
	 * For example, "41:42" decodes as UTF-8 to "AB". Input with no colon, or with bad hex, comes
	 * back as it was. The decoded result is trimmed.
	 */
	public static String hexToString(String hexString){
		try{
			if(hexString.contains(":")){
				byte[] bytes = Hex.decodeHex(hexString.replaceAll(":","").toCharArray());
			    return new String(bytes,"utf-8").trim();
			}else{
				return hexString;
			}
		}catch(Exception e){
			return hexString;
		}
	}
	
	/**
	 * Each dot-separated number becomes one character, so "72.105" gives "Hi". Parts that are not
	 * numbers are skipped silently, and the result is trimmed.
	 */
	public static String intToString(String intString) {
		try{
			if(intString.contains(".")){
				StringBuilder sb = new StringBuilder();
				String s[] = intString.split("\\.");
				for (String c : s) {
					try { 
						int i = Integer.valueOf(c);
						sb.append(Character.toString((char) i));
					}catch (Exception e) { 
					}
				}
				return sb.toString().trim();
			}else{
				return String.valueOf(intString);
			}
		}catch(Exception e){
			return intString;
		}	
	}	

}
