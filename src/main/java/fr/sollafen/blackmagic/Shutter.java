/*
 * Steps a shutter value through fifteen fixed speeds and labels them. The TreeMap keeps keys
 * ascending whatever the insertion order, so getNext moves to a longer exposure and getPrevious to
 * a shorter one: getNext(4000) gives 5556 (1/180), and getPrevious(4000) gives 2778 (1/360).
 */
package fr.sollafen.blackmagic;

import java.util.NavigableMap;
import java.util.TreeMap;

// Vitesse d'obturation : clé en microsecondes, libellé en fraction de seconde
public class Shutter {


    private static NavigableMap<Integer,String> values = new TreeMap<Integer,String>();
    private static int max = 20000;
    private static int min = 500;

    static {

        values.put(20000, "1/50");
        values.put(16667, "1/60");
        values.put(13333, "1/75");
        values.put(11111, "1/90");
        values.put(10000, "1/100");
        values.put(8333, "1/120");
        values.put(6667, "1/150");
        values.put(5556, "1/180");
        values.put(4000, "1/250");
        values.put(2778, "1/360");
        values.put(2000, "1/500");
        values.put(1379, "1/725");
        values.put(1000, "1/1000");
        values.put(690, "1/1450");
        values.put(500, "1/2000");
    }



    /**
     * 4000 is the key labelled 1/250.
     */
    public static int getDefault() {
        return 4000;
    }

    /**
     * An unlisted value such as 15000 comes back as the string 15000.
     */
    public static String getString(int val) {
        if(values.containsKey(val)) {
            return values.get(val);
        }
        return Integer.toString(val);
    }

    /**
     * Inputs below 500 or above 20000 are clamped first, so getPrevious(100) returns 500 and
     * getNext(30000) returns 20000.
     */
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
