/*
 * Maps shutter codes to labels, where each key is its label times 1000 (400000 is "400"), and
 * steps between the seven listed codes. Inputs are clamped into 100000..2000000 before the map's
 * lowerKey or higherKey lookup, and the ends repeat rather than wrap around.
 */
package fr.sollafen.lumix;

import java.util.NavigableMap;
import java.util.TreeMap;

public class LumixShutter {
	private static NavigableMap<Integer, String> values = new TreeMap<Integer, String>();
	static{
		values.put(100000, "100");
		values.put(200000, "200");
		values.put(400000, "400");
		values.put(800000, "800");
		values.put(1000000, "1000");
		values.put(1250000, "1250");
		values.put(2000000, "2000");
	}
	private static int max = 2000000;
	private static int min = 100000;
	
	public static int getDefault() { return 100000; }
    public static String getString (int val) {
        if (values.containsKey(val)) return values.get(val);
        return Integer.toString(val);
    }
    public static String[] getValues () {
        return values.values().toArray(new String[0]);
    }
    public static int getPrevious (int val) {
        if (val < min) val = min;
        if (val > max) val = max;
        int retour = min;
        if (values.lowerKey(val) != null) retour = values.lowerKey(val);
        System.out.println("getPrevious " + val + " = " + retour);
        return retour;
    }
    /**
     * Returns the smallest key strictly above val, or max when there is none: 1250000 gives
     * 2000000, and 2000000 or higher stays 2000000.
     */
    public static int getNext (int val) {
        if (val < min) val = min;
        if (val > max) val = max;
        int retour = max;
        if (values.higherKey(val) != null) retour = values.higherKey(val);
        System.out.println("getNext " + val + " = " + retour);
        return retour;
    }	
}
