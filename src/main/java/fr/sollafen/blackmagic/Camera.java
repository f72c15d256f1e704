/*
 * Holds one camera's lens, exposure and colour-correction settings as plain ints and announces
 * each change through java.beans property-change events. A caller registers listeners, then each
 * setter stores its value and fires an event whose name equals one of the string constants in
 * CameraFeature, ChipFeature or LensFeature. Many setters send null as the new value, so a
 * listener should read the matching getter back rather than rely on the event.
 */
package fr.sollafen.blackmagic;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Camera {

    /**
     * Keeps the registered listeners; this Camera is passed as the source of every event it fires.
     */
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * All values start at 0 and no setter checks a range, so listeners can see any int, including
     * values that Gain, Iris or Shutter only render as a decimal string.
     */
    private int
        iris,
        aperture,
        focus,
        gain,

        whiteBalance,
        zoomSpeed,

        liftR,
        gammaR,
        gainR,

        lumMix,

        hue,
        shutter,

        liftG,
        gammaG,
        gainG,

        contrast,
        saturation,

        liftB,
        gammaB,
        gainB,

        liftY,
        gammaY,
        gainY
    ;

    public Camera() {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public int getIris() {
        return iris;
    }

    public void setIris(int iris) {
        this.iris = iris;
        // The old value is always null, and PropertyChangeSupport only suppresses events whose old
        // and new values are equal and non-null, so every call fires, even when the iris is set to
        // its current value.
        pcs.firePropertyChange("Iris", null, iris);
    }

    public int getFocus() {
        return focus;
    }

    public void setFocus(int focus) {
        this.focus = focus;
        pcs.firePropertyChange("Focus", null, focus);
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
        pcs.firePropertyChange("Gain", null, gain);
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
        pcs.firePropertyChange("White Balance", null, whiteBalance);
    }

    public int getZoomSpeed() {
        return zoomSpeed;
    }

    public void setZoomSpeed(int zoomSpeed) {
        this.zoomSpeed = zoomSpeed;
        // The event is named Zoom, matching LensFeature.Zoom, and carries the new speed as an
        // Integer.
        pcs.firePropertyChange("Zoom", null, zoomSpeed);
    }

    public int getLiftR() {
        return liftR;
    }

    public void setLiftR(int liftR) {
        this.liftR = liftR;
        // The four lift setters (R, G, B and Y) all fire the same Lift event with null as the new
        // value, so a listener cannot tell which channel changed and has to re-read all four
        // getters.
        pcs.firePropertyChange("Lift", null, null);
    }

    public int getGammaR() {
        return gammaR;
    }

    public void setGammaR(int gammaR) {
        this.gammaR = gammaR;
        // Like lift, the four gamma channels share one Gamma event carrying null.
        pcs.firePropertyChange("Gamma", null, null);
    }

    public int getGainR() {
        return gainR;
    }

    public void setGainR(int gainR) {
        this.gainR = gainR;
        // Shares the name Gain with setGain, so a Gain listener receives both: the new value is an
        // Integer when it comes from setGain and null when it comes from a per-channel gain
        // setter.
        pcs.firePropertyChange("Gain", null, null);
    }

    public int getLumMix() {
        return lumMix;
    }

    public void setLumMix(int lumMix) {
        this.lumMix = lumMix;
        // Fires Lum, the value of ChipFeature.Lum, with null as the new value.
        pcs.firePropertyChange("Lum", null, null);
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        // Hue and saturation share one Hue-Saturation event, so a listener re-reads both getHue
        // and getSaturation.
        pcs.firePropertyChange("Hue-Saturation", null, null);
    }

    public int getShutter() {
        return shutter;
    }

    public void setShutter(int shutter) {
        this.shutter = shutter;
        pcs.firePropertyChange("Shutter", null, shutter);
    }

    public int getLiftG() {
        return liftG;
    }

    public void setLiftG(int liftG) {
        this.liftG = liftG;
        pcs.firePropertyChange("Lift", null, null);
    }

    public int getGammaG() {
        return gammaG;
    }

    public void setGammaG(int gammaG) {
        this.gammaG = gammaG;
        pcs.firePropertyChange("Gamma", null, null);
    }

    public int getGainG() {
        return gainG;
    }

    public void setGainG(int gainG) {
        this.gainG = gainG;
        pcs.firePropertyChange("Gain", null, null);
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        pcs.firePropertyChange("Contrast", null, contrast);
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        pcs.firePropertyChange("Hue-Saturation", null, null);
    }

    public int getLiftB() {
        return liftB;
    }

    public void setLiftB(int liftB) {
        this.liftB = liftB;
        pcs.firePropertyChange("Lift", null, null);
    }

    public int getGammaB() {
        return gammaB;
    }

    public void setGammaB(int gammaB) {
        this.gammaB = gammaB;
        pcs.firePropertyChange("Gamma", null, null);
    }

    public int getGainB() {
        return gainB;
    }

    public void setGainB(int gainB) {
        this.gainB = gainB;
        pcs.firePropertyChange("Gain", null, null);
    }

    public int getLiftY() {
        return liftY;
    }

    public void setLiftY(int liftY) {
        this.liftY = liftY;
        pcs.firePropertyChange("Lift", null, null);
    }

    public int getGammaY() {
        return gammaY;
    }

    public void setGammaY(int gammaY) {
        this.gammaY = gammaY;
        pcs.firePropertyChange("Gamma", null, null);
    }

    public int getGainY() {
        return gainY;
    }

    public void setGainY(int gainY) {
        this.gainY = gainY;
        pcs.firePropertyChange("Gain", null, null);
    }

    public int getAperture() {
        return aperture;
    }

    public void setAperture(int aperture) {
        this.aperture = aperture;
        // Unlike setIris, the Aperture event carries null instead of the new value.
        pcs.firePropertyChange("Aperture", null, null);
    }
}
