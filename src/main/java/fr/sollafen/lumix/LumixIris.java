/*
 * Maps integer iris codes to display labels, where each key is its label times ten (56 is "5.6"),
 * and steps through them. getPrevious and getNext clamp the input into min..max and then take the
 * neighbouring key of the sorted map, so callers can start from any code and still land on listed
 * entries. getValues returns the labels in ascending key order, matching that stepping.
 */
package fr.sollafen.lumix;

import java.util.NavigableMap;
import java.util.TreeMap;

public class LumixIris {
	private static NavigableMap<Integer, String> values = new TreeMap<Integer, String>();
	static{
		values.put(28, "2.8");
		values.put(32, "3.2");
		values.put(35, "3.5");
		values.put(40, "4.0");
		values.put(45, "4.5");
		values.put(50, "5.0");
		values.put(56, "5.6");
		values.put(63, "6.3");
		values.put(71, "7.1");
		values.put(80, "8.0");
		values.put(90, "9.0");
		values.put(100, "10");
		values.put(110, "11");
		values.put(130, "13");
		values.put(140, "14");
		values.put(160, "16");
		values.put(180, "18");
		values.put(200, "20");
		values.put(220, "22");
	}
	private static int max = 220;
	private static int min = 28;
	
	public static int getDefault() { return 56; }
    public static String getString (int val) {
        if (values.containsKey(val)) return values.get(val);
        return Integer.toString(val);
    }
    public static String[] getValues () {
        return values.values().toArray(new String[0]);
    }
    /**
     * Returns the largest key strictly below val, falling back to min: 50 gives 45, 30 gives 28,
     * and 28 or anything lower stays 28.
     */
    public static int getPrevious (int val) {
        if (val < min) val = min;
        if (val > max) val = max;
        int retour = min;
        if (values.lowerKey(val) != null) retour = values.lowerKey(val);
        System.out.println("getPrevious " + val + " = " + retour);
        return retour;
    }
    public static int getNext (int val) {
        if (val < min) val = min;
        if (val > max) val = max;
        int retour = max;
        if (values.higherKey(val) != null) retour = values.higherKey(val);
        System.out.println("getNext " + val + " = " + retour);
        return retour;
    }	
}
