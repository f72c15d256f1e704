/*
 * Steps an iris value through a fixed table of f-stop labels keyed by ascending raw ints.
 * getPrevious and getNext clamp the input to 0x800..0x4400 and return the nearest lower or higher
 * key, staying put at either end; a value between keys moves to its neighbour, so getNext(0x1100)
 * gives 0x1400.
 */
package fr.sollafen.blackmagic;

import java.util.NavigableMap;
import java.util.TreeMap;

// Iris en ouverture relative
public class Iris {

    private static NavigableMap<Integer,String> values = new TreeMap<Integer,String>();
    private static int max = 0x4400;
    private static int min = 0x800;

    static {
        values.put(0x800, "f1.4");
        values.put(0xc00,"f1.7");
        values.put(0x1000,"f2.0");
        values.put(0x1400,"f2.4");
        values.put(0x1800,"f2.8");
        values.put(0x1c00,"f3.5");
        values.put(0x2000,"f4.0");
        // No key exists at 0x2400, so getNext(0x2000) jumps straight to 0x2800 (f5.6), and
        // getString(0x2400) returns the decimal 9216.
        values.put(0x2800,"f5.6");
        values.put(0x2C00,"f6.7");
        values.put(0x3000,"f8.0");
        values.put(0x3400,"f9.5");
        values.put(0x3800,"f11");
        values.put(0x3C00,"f14");
        values.put(0x4000,"f16");
        values.put(0x4400,"f17");
    }

    public static int getDefault() {
        // Returns the key labelled f2.0 rather than min.
        return 0x1000;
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
