/*
 * Maps ISO codes to display labels and steps through them, with the key 4294967295 labeled "Auto"
 * sitting above every numeric value and also serving as the default. Stepping clamps the input
 * into 200..4294967295 and moves to the neighbouring key in the sorted map, so getNext from 51200
 * reaches Auto and getPrevious from Auto returns 51200.
 */
package fr.sollafen.lumix;

import java.util.NavigableMap;
import java.util.TreeMap;

public class LumixIso {
	private static NavigableMap<Long, String> values = new TreeMap<Long, String>();
	static{
		values.put(200L, "200");
		values.put(250L, "250");
		values.put(320L, "320");
		values.put(400L, "400");
		values.put(500L, "500");
		values.put(640L, "640");
		values.put(800L, "800");
		values.put(1000L, "1000");
		values.put(1250L, "1250");
		values.put(1600L, "1600");
		values.put(2000L, "2000");
		values.put(2500L, "2500");
		values.put(3200L, "3200");
		values.put(4000L, "4000");
		values.put(5000L, "5000");
		values.put(6400L, "6400");
		values.put(8000L, "8000");
		values.put(10000L, "10000");
		values.put(12800L, "12800");
		values.put(16000L, "16000");
		values.put(20000L, "20000");
		values.put(25600L, "25600");
		values.put(32000L, "32000");
		values.put(40000L, "40000");
		values.put(51200L, "51200");
		values.put(4294967295L, "Auto");
	}
	private static long max = 4294967295L;
	private static long min = 200;
	
	public static long getDefault() { return 4294967295L; }
    /**
     * Codes missing from the table, such as 300, come back as their plain decimal text rather than
     * null.
     */
    public static String getString (long val) {
        if (values.containsKey(val)) return values.get(val);
        return Long.toString(val);
    }
    public static String[] getValues () {
        return values.values().toArray(new String[0]);
    }
    public static long getPrevious (long val) {
        if (val < min) val = min;
        if (val > max) val = max;
        long retour = min;
        if (values.lowerKey(val) != null) retour = values.lowerKey(val);
        System.out.println("getPrevious " + val + " = " + retour);
        return retour;
    }
    /**
     * At the top, Auto has no higher key, so getNext keeps returning max; values between table
     * entries, like 210, move up to the next listed key, 250.
     */
    public static long getNext (long val) {
        if (val < min) val = min;
        if (val > max) val = max;
        long retour = max;
        if (values.higherKey(val) != null) retour = values.higherKey(val);
        System.out.println("getNext " + val + " = " + retour);
        return retour;
    }	
}
