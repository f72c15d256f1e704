/*
 * Lens setting names; Focus and Iris equal the event names Camera fires, while Zoom is the name
 * setZoomSpeed uses.
 */
package fr.sollafen.blackmagic;

public class LensFeature {

    public static final String Focus        = "Focus";
    public static final String AutoFocused  = "Auto Focused";
    public static final String Iris         = "Iris";
    public static final String Zoom         = "Zoom";
}
