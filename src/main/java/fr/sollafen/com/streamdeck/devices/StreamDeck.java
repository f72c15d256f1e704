/*
 * Base for the deck models: it owns a Transport.Device, turns its raw input reports into per-key
 * press and release events, relays connect, reconnect and disconnect to StreamDeckListeners, and
 * prepares key images. Subclasses pass the key count to this constructor, then set the geometry,
 * image format, flip, rotation and DECK_TYPE fields, and implement the report-level commands. Each
 * input report is compared key by key with buttonPressed, so only changes reach the key listeners.
 * reopenwith moves the same object, with its listeners and key state, onto a new Device.
 */
package fr.sollafen.com.streamdeck.devices;

import fr.sollafen.com.streamdeck.Transport.Transport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import io.github.jna4usb.purejavahidapi.HidDevice;

public abstract class StreamDeck { 
    
    // Constant 
    protected int KEY_COUNT = 0;
    /**
     * These defaults hold only until a subclass constructor assigns them after super returns;
     * KEY_COUNT alone is set by the constructor here.
     */
    protected int KEY_COLS = 0;
    protected int KEY_ROWS = 0;
    protected int KEY_PIXEL_WIDTH = 0;
    protected int KEY_PIXEL_HEIGHT = 0;
    protected String KEY_IMAGE_CODEC = "";
    protected Format KEY_IMAGE_FORMAT = Format.BMP;
    protected boolean KEY_FLIP = false;
    protected int KEY_ROTATION = 0;
    /**
     * Read on each input report to choose where the key states start, so a subclass must set it
     * before the device is opened.
     */
    protected Type DECK_TYPE = Type.STREAMDECK_ORIGINAL;

    protected enum Type {
        STREAMDECK_ORIGINAL,
        STREAMDECK_ORIGINAL_V2,
                USB_PID_STREAMDECK_MINI,
                USB_PID_STREAMDECK_XL
    }

    protected enum Format {
        BMP, JPEG
    }

    protected Transport.Device device = null;
    protected boolean reconnect = false;    
    /**
     * Last known state of each key, seeded false for keys 0 to KEY_COUNT-1, so the first report
     * that shows a key down fires pressed.
     */
    protected HashMap<Integer, Boolean> buttonPressed = new HashMap<>();

    /**
     * Maps a key index to its listeners in registration order; a key's list is created on its
     * first registration.
     */
    private HashMap<Integer, List<StreamDeckKeyListener>> onKeyEventListener = new HashMap<>();

    public StreamDeck(Transport.Device device, int keys) {
        this.KEY_COUNT = keys;
        this.device = device;
        addListenerToDevice(device);
        for (int i = 0; i < KEY_COUNT; i++) {
            buttonPressed.put(i, false);
        }
    }

    private List<StreamDeckListener> onEventListener = new ArrayList<>();
    public void addDeviceListener(StreamDeckListener listener) {
        onEventListener.add(listener);   
    }
    public void remDeviceListener(StreamDeckListener listener) {
        onEventListener.remove(listener);   
    }
    public void remAllDeviceListener() {
        if(onEventListener != null)
            onEventListener.clear();
    }
    public void notifyConnected() { 
        for (StreamDeckListener dl : onEventListener) {
            dl.connected(this);
        }
    }
    public void notifyReConnected() { 
        for (StreamDeckListener dl : onEventListener) {
            dl.reconnected(this);
        }
    }
    public void notifyDisconnected() {
        for (StreamDeckListener dl : onEventListener) {
            dl.disconnected(this);
        }
    }

    public void addStreamDeckKeyListener(int key, StreamDeckKeyListener listener) {
        // Keys at or above KEY_COUNT are reported on stderr and not registered.
        if(key>=KEY_COUNT) System.err.println(key+" > "+KEY_COUNT);
        else{
            if(!onKeyEventListener.containsKey(key)) onKeyEventListener.put(key, new ArrayList<>());
            onKeyEventListener.get(key).add(listener);
        }
    }
    public void remStreamDeckKeyListener(int key){
        // Drops every listener registered for the key, not just one.
        if(onKeyEventListener.containsKey(key)) onKeyEventListener.remove(key);
    }
    public void notifyKeyEvent(int key, boolean pressed){
        if(onKeyEventListener.containsKey(key)) 
            for(StreamDeckKeyListener dl: onKeyEventListener.get(key)){ 
                if(pressed) dl.pressed(this, key);
                else dl.released(this, key);
            }
    }

    public interface StreamDeckListener {
        public void connected(StreamDeck deck);
        public void reconnected(StreamDeck deck);
        public void disconnected(StreamDeck deck);
    }
    public interface StreamDeckKeyListener {
        public void pressed(StreamDeck deck, int key);
        public void released(StreamDeck deck, int key);
    }
    
    
    public boolean connected(){
        return device.connected();
    }

    public void open() throws IOException{
        device.open();            
    }

    public void close() throws IOException{  
        // Listeners are cleared first, so the disconnected callback fired by the device's close
        // reaches none of them.
        remAllDeviceListener();
        device.close();            
    }





    abstract public void resetKeyStream();
    abstract public void reset();
    abstract public void setBrightness(int brightness);
    abstract public void setKeyImage(int key, byte image[]);


    private Transport.Device.DeviceListener dl = null;

    private void addListenerToDevice(Transport.Device device){
        dl = new Transport.Device.DeviceListener() {
            public void connected(Transport.Device device) {
                // Once reopenwith has set reconnect, every later connect is reported as
                // reconnected.
                if(reconnect) notifyReConnected();
                else notifyConnected();
            }
            public void disconnected(Transport.Device device) {
                notifyDisconnected();
            }
            @Override
            public void inputEvent(HidDevice source, byte reportID, byte[] reportData, int reportLength) {
                int start;
                int key;
                // the HID library hands the report over without its report id: the Mini's key states come
                // first, the Original V2's after three more bytes
                start = DECK_TYPE == Type.USB_PID_STREAMDECK_MINI ? 0 : 3;
                key = 0;
                for (int i = start; i < KEY_COUNT + start; i++) {
                    // Only a byte equal to 1 counts as pressed, and any other value counts as
                    // released. For example, on a 15-key deck reportData[3..17] map to keys 0..14,
                    // and a key whose byte goes from 0 to 1 fires pressed once, then nothing until
                    // it changes again.
                    boolean pressed = reportData[i] == 1;
                    if (buttonPressed.containsKey(key)) {
                        if(buttonPressed.get(key) != pressed) {
                            notifyKeyEvent(key, pressed);
                        }
                    }
                    // The state is stored whether or not it changed, so buttonPressed always
                    // matches the latest report.
                    buttonPressed.put(key, pressed);
                    key++;
                }
            }
        };
        device.addDeviceListener(dl);
    }

    /**
     * Gives the same two-digit lowercase hex as the transport's version: the byte -1 gives "ff",
     * because the mask applied after the shift drops the sign bits.
     */
    public String byteToHex(byte num) {
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "0aff" gives {0x0a, (byte)
     * 0xff}; the string should have an even length.
     */
    protected static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public abstract String serial();

    public void reopenwith(Transport.Device device) throws IOException {
        try{
            // Any failure while detaching or closing the old device is ignored, so the switch to
            // the new one goes ahead.
            this.device.remDeviceListener(dl);
            this.device.close();
            this.device = null;
        }catch(Exception e){}
        // Set before open so that the new device's connected callback is reported as a
        // reconnection.
        reconnect = true;
        this.device = device;
        addListenerToDevice(device);
        open();
        notifyReConnected();
    }


    

    public byte[] createResizedCopy(BufferedImage originalImage, boolean preserveType) throws IOException {
        Image tmp = null;
        // The longer side is scaled to the key size, with -1 keeping the aspect ratio: a 160x80
        // image for an 80x80 key becomes 80x40.
        if(originalImage.getWidth() < originalImage.getHeight()) tmp=originalImage.getScaledInstance(-1, KEY_PIXEL_HEIGHT, java.awt.Image.SCALE_SMOOTH);
        else tmp=originalImage.getScaledInstance(KEY_PIXEL_WIDTH, -1, java.awt.Image.SCALE_SMOOTH);        

        BufferedImage dimg = new BufferedImage(KEY_PIXEL_WIDTH, KEY_PIXEL_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = dimg.createGraphics();
        g2d.setClip(0, 0, KEY_PIXEL_WIDTH, KEY_PIXEL_HEIGHT);
        // Centres the scaled image: the 80x40 example lands at (0, 20), and the uncovered rows
        // stay black, the initial colour of a TYPE_INT_RGB image.
        g2d.drawImage(tmp, (KEY_PIXEL_WIDTH - tmp.getWidth(null)) / 2, (KEY_PIXEL_WIDTH-tmp.getHeight(null)) / 2, null);
        g2d.dispose();

        if(KEY_ROTATION!=0){
            // The angle is negated: a KEY_ROTATION of 90 gives -π/2, which turns the image about
            // its centre.
            double rads = Math.toRadians(KEY_ROTATION*-1);
            dimg = createRotated(dimg, rads);
        }

        if(KEY_FLIP) dimg = createFlipped(dimg);

        // Recup byte
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes with the ImageIO writer that KEY_IMAGE_FORMAT selects; the resulting bytes are
        // what setKeyImage sends.
        switch(KEY_IMAGE_FORMAT){
            case BMP: ImageIO.write(dimg, "bmp", baos); break;
            case JPEG: ImageIO.write(dimg, "jpg", baos); break;
        }
        baos.flush();
        byte[] imgData = baos.toByteArray();
        baos.close();
        return imgData;
    }

    private static BufferedImage createTransformed(BufferedImage image, AffineTransform at){
        // The result keeps the source's size, so any part moved outside the frame is clipped.
        BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = newImage.createGraphics();
        g.transform(at);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return newImage;
    }

    private static BufferedImage createFlipped(BufferedImage image){
        AffineTransform at = new AffineTransform();
        at.concatenate(AffineTransform.getScaleInstance(1, -1));
        // With the scale by -1 applied after this shift, the image is mirrored top to bottom: row
        // 0 ends up as the last row.
        at.concatenate(AffineTransform.getTranslateInstance(0, -image.getHeight()));
        return createTransformed(image, at);
    }

    private static BufferedImage createRotated(BufferedImage image, double rads){
        AffineTransform at = AffineTransform.getRotateInstance(rads, image.getWidth()/2.0, image.getHeight()/2.0);
        return createTransformed(image, at);
    }

    public byte[] imgToByte(BufferedImage imgSrc) {
        Color c;
        // Raw pixel data with three bytes per pixel in blue, green, red order: 72x72 gives 15552
        // bytes.
        byte[] imgData = new byte[KEY_PIXEL_WIDTH * KEY_PIXEL_HEIGHT * 3];
        int imgDataCount = 0;
        for (int y = 0; y < KEY_PIXEL_WIDTH; y++) {
            // Columns are read from right to left, so each row comes out mirrored.
            for (int x = KEY_PIXEL_HEIGHT-1; x >= 0; x--) {
                c = new Color(imgSrc.getRGB(x, y));
                imgData[imgDataCount++] = (byte) c.getBlue();
                imgData[imgDataCount++] = (byte) c.getGreen();
                imgData[imgDataCount++] = (byte) c.getRed();
            }
        }
        return imgData;
    }    
}
