/*
 * Maps raw gain values to decibel labels and steps between them. getString gives the label for an
 * exact key and the decimal number otherwise; getPrevious and getNext clamp the input to
 * 0x200..0x1000 and then move to the neighbouring key. For example getNext(0x300) gives 0x400, and
 * getPrevious(0x200) stays 0x200 because no lower key exists.
 */
package fr.sollafen.blackmagic;

import java.util.NavigableMap;
import java.util.TreeMap;

// Gain en décibels
public class Gain {

    private static NavigableMap<Integer,String> values = new TreeMap<Integer,String>();
    private static int max = 0x1000;
    private static int min = 0x200;

    static {
        values.put(0x200 , "+0db");
        values.put(0x400 , "+6db");
        values.put(0x800 , "+12db");
        values.put(0x1000 , "+18db");
    }

    public static int getDefault() {
        return min;
    }

    public static String getString(int val) {
        if(values.containsKey(val)) {
            return values.get(val);
        }
        return Integer.toString(val);
    }

    public static int getPrevious(int val) {
        if(val < min)
            val = min;
        if(val > max)
            val = max;
        int retour = min;
        if(values.lowerKey(val) != null)
            retour = values.lowerKey(val);
        // Each step is also printed to standard output, as in getNext.
        System.out.println("getPrevious " + val + " = " + retour);
        return  retour;
    }

    public static int getNext(int val) {
        if(val < min)
            val = min;
        if(val > max)
            val = max;
        int retour = max;
        if(values.higherKey(val) != null)
            retour = values.higherKey(val);
        System.out.println("getNext " + val + " = " + retour);
        return retour;
    }
}
