/*
 * Drives the six-key model. Its 80x80 key images are BMP encoded, rotated by 90 and flipped.
 * Settings go out as 17-byte feature reports, and images are cut into 1024-byte output reports,
 * each with a 16-byte header.
 */
package fr.sollafen.com.streamdeck.devices;

import fr.sollafen.com.streamdeck.Transport.Transport;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class StreamDeckMini extends StreamDeck {

    byte[] BLANK_KEY_IMAGE;
    int IMAGE_REPORT_LENGTH = 1024;
    int IMAGE_REPORT_HEADER_LENGTH = 16;
    /**
     * Leaves 1008 bytes of image per report.
     */
    int IMAGE_REPORT_PAYLOAD_LENGTH = IMAGE_REPORT_LENGTH - IMAGE_REPORT_HEADER_LENGTH;
    
    public StreamDeckMini(Transport.Device device) {
        super(device, 6);
        KEY_ROWS = 2;
        KEY_COLS = 3;
        KEY_PIXEL_WIDTH = 80;
        KEY_PIXEL_HEIGHT = 80;
        KEY_IMAGE_FORMAT = Format.BMP;        
        KEY_FLIP = true;
        KEY_ROTATION = 90;
        DECK_TYPE = Type.USB_PID_STREAMDECK_MINI;

        // The blank key image is this fixed hex prefix followed by 1+80*80*3 = 19201 zero bytes,
        // decoded by hexStringToByteArray.
        StringBuilder sb = new StringBuilder("424df63c000000000000360000002800000048000000480000000100180000000000c03c0000c40e0000c40e00000000000000000000");
        for (int i = 0; i < 1+KEY_PIXEL_WIDTH*KEY_PIXEL_HEIGHT*3; i++) {
            sb.append("00");
        }
        BLANK_KEY_IMAGE = hexStringToByteArray(sb.toString());
    }

    @Override
    public void resetKeyStream(){
        byte[] payload = new byte[IMAGE_REPORT_LENGTH];
        payload[0] = 0x2;
        device.write(payload);
    }

    @Override
    public void reset(){
        byte[] payload = new byte[17];
        payload[0] = 0x0B;
        payload[1] = 0x63;
        device.write_feature(payload);
    }

    @Override
    public void setBrightness(int brightness){
        // Clamped to 0..99: 150 becomes 99 and -5 becomes 0.
        brightness = brightness > 99 ? 99 : brightness < 0 ? 0 : brightness;
        byte[] payload = new byte[17];
        payload[0] = 0x05;
        payload[1] = 0x55;
        payload[2] = (byte) 0xaa;
        payload[3] = (byte) 0xd1;
        payload[4] = 0x01;
        payload[5] = (byte) brightness;
        device.write_feature(payload);
    }

    @Override
    public void setKeyImage(int key, byte[] image){
        // Clamping leaves key unchanged only for keys 0 to 5, so any other key is rejected.
        if(Math.min(Math.max(key, 0), KEY_COUNT - 1) != key) {System.err.println("StreamDeckMini Key "+key+" doesn't exist"); return;}
        if(image == null || image.length==0){ System.err.println("Image is null for Key "+key); return;}
        int page_number = 0;
        int bytes_remaining = image.length;
        while (bytes_remaining > 0) {
            int this_length = Math.min(bytes_remaining, IMAGE_REPORT_PAYLOAD_LENGTH);
            int bytes_sent = page_number * IMAGE_REPORT_PAYLOAD_LENGTH;

            // Header bytes: the page number at index 2, 1 at index 4 on the last page, the key at
            // index 5, and zero everywhere else.
            byte[] header = {0x02, 0x01, (byte) page_number, 0x00, (byte) (this_length == bytes_remaining ? 1 : 0), (byte) key, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] payload = Arrays.copyOfRange(image, bytes_sent, bytes_sent+this_length);
            // Padding fills each report to 1024 bytes. For example, 2500 image bytes go as pages 0
            // and 1 with 1008 bytes each, then page 2 with 484 bytes, the last-page flag and 524
            // zero bytes.
            byte[] padding = new byte[IMAGE_REPORT_PAYLOAD_LENGTH-payload.length];
            
            ByteBuffer bb = ByteBuffer.allocate(header.length+this_length+padding.length);
            bb.put(header);
            bb.put(payload);
            bb.put(padding);

            device.write(bb.array());

            bytes_remaining = bytes_remaining - this_length;
            page_number = page_number + 1;
        }
    }

    @Override
    public String serial() {return device.serial();}



}
