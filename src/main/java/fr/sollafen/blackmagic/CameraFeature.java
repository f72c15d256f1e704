package fr.sollafen.blackmagic;

public class CameraFeature {

    public static final String Gain         = "LumixShutter";
    public static final String Gain2        = "Gain2";

    public static final String WhiteBalance = "White Balance";

    public static final String Shutter      = "Shutter";
}
