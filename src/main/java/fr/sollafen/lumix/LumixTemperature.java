/*
 * Maps temperature codes to labels for just two keys, 4 ("Day") and 32776 ("Cloud"), so stepping
 * behaves like a two-position switch. After clamping into 4..32776, getNext returns 32776 and
 * getPrevious returns 4 for every input, including codes lying between the two.
 */
package fr.sollafen.lumix;

import java.util.NavigableMap;
import java.util.TreeMap;

public class LumixTemperature {
	private static NavigableMap<Integer, String> values = new TreeMap<Integer, String>();
	static{
		values.put(4, "Day");
		values.put(32776, "Cloud");
	}
	private static int max = 32776;
	private static int min = 4;
	
	public static int getDefault() { return 4; }
    /**
     * Any other code, for example 5000, is shown as its decimal text.
     */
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
    public static int getNext (int val) {
        if (val < min) val = min;
        if (val > max) val = max;
        int retour = max;
        if (values.higherKey(val) != null) retour = values.higherKey(val);
        System.out.println("getNext " + val + " = " + retour);
        return retour;
    }	
}
