/*
 * Holds the three group labels Lens, Camera and Chip as shared string constants.
 */
package fr.sollafen.blackmagic;

public class CameraDomain {

    public static final String Lens     = "Lens";
    public static final String Camera   = "Camera";
    public static final String Chip     = "Chip";

}
