/*
 * Maps white-balance values in kelvin to display labels and steps between the five preset values,
 * clamping input to the 3200 to 7500 range so stepping stops at the ends.
 */
package fr.sollafen.blackmagic;

import java.util.NavigableMap;
import java.util.TreeMap;

public class WhiteBalance {

	static private NavigableMap<Integer, String> values = new TreeMap<Integer, String>();
	static private int max = 7500;
	static private int min = 3200;
	static {
		values.put(3200, "3200K");
		values.put(4500, "4500K");
		values.put(5000, "5000K");
		values.put(5600, "5600K");
		values.put(7500, "7500K");
	}

	static public int getDefault () {
		return 5600;
	}
	
	/**
	 * A value outside the presets comes back as plain digits without the K suffix, for example
	 * 5300 gives "5300".
	 */
	static public String getString(int val) {		
		if (values.containsKey(val))
			return values.get(val);
		else
			return Integer.toString(val);
	}
	
	/**
	 * After clamping, the nearest lower preset is returned, or min if there is none: 5300 gives
	 * 5000, 3200 stays 3200, and 9000 clamps to 7500 and gives 5600.
	 */
	static public int getPrevious (int val) {
		if (val<min) val=min;
		if (val>max) val=max;
		
		int retour=min;
		if (values.lowerKey(val) != null)
			retour=values.lowerKey(val);			
		
		System.out.println("getPrevious "+val+" = "+retour);
		return retour;
	}
	
	/**
	 * After clamping, the nearest higher preset is returned, or max if there is none: 5300 gives
	 * 5600, 7500 stays 7500, and 100 clamps to 3200 and gives 4500.
	 */
	static public int getNext(int val) {
		if (val<min) val=min;
		if (val>max) val=max;
		
		int retour=max;
		if (values.higherKey(val) != null)
			retour=values.higherKey(val);
				
		System.out.println("getNext "+val+" = "+retour);
		return retour;
	}
	
}
