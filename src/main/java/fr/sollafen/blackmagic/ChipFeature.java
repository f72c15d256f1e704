/*
 * Colour-processing setting names, each equal to an event name a Camera setter fires; Gain is the
 * same string as CameraFeature.Gain, so the two cannot be told apart by value.
 */
package fr.sollafen.blackmagic;

public class ChipFeature {

    public static final String Lift             = "Lift";
    public static final String Gamma            = "Gamma";
    public static final String Gain             = "Gain";
    public static final String Aperture         = "Aperture";
    public static final String Contrast         = "Contrast";
    public static final String Lum              = "Lum";
    public static final String HueSaturation    = "Hue-Saturation";
}
