/*
 * Camera-level setting names; Gain, WhiteBalance and Shutter equal the event names Camera's
 * setters fire.
 */
package fr.sollafen.blackmagic;

public class CameraFeature {

    public static final String Gain         = "Gain";
    public static final String Gain2        = "Gain2";

    public static final String WhiteBalance = "White Balance";

    public static final String Shutter      = "Shutter";
}
