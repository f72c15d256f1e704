/*
 * Drives the 15-key model. Its 72x72 key images are JPEG encoded and flipped but not rotated.
 * Settings go out as 32-byte feature reports, and images are cut into 1024-byte output reports,
 * each with an 8-byte header. The paging loop matches StreamDeckMini's except for the header
 * layout.
 */
package fr.sollafen.com.streamdeck.devices;

import fr.sollafen.com.streamdeck.Transport.Transport;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class StreamDeckOriginalV2 extends StreamDeck {

    byte[] BLANK_KEY_IMAGE;
    int IMAGE_REPORT_LENGTH = 1024;
    int IMAGE_REPORT_HEADER_LENGTH = 8;
    /**
     * Leaves 1016 bytes of image per report.
     */
    int IMAGE_REPORT_PAYLOAD_LENGTH = IMAGE_REPORT_LENGTH - IMAGE_REPORT_HEADER_LENGTH;

    public StreamDeckOriginalV2(Transport.Device device) {
        super(device, 15);
        KEY_ROWS = 3;
        KEY_COLS = 5;
        KEY_PIXEL_WIDTH = 72;
        KEY_PIXEL_HEIGHT = 72;
        KEY_IMAGE_FORMAT = Format.JPEG;
        KEY_FLIP = true;
        KEY_ROTATION = 0;
        DECK_TYPE = Type.STREAMDECK_ORIGINAL_V2;
        // The blank key image is this fixed hex string, turned into bytes by hexStringToByteArray.
        StringBuilder sb = new StringBuilder("ffd8ffe000104a46494600010100000100010000ffdb004300080606070605080707070909080a0c140d0c0b0b0c1912130f141d1a1f1e1d1a1c1c20242e2720222c231c1c2837292c30313434341f27393d38323c2e333432ffdb0043010909090c0b0c180d0d1832211c213232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232ffc00011080048004803012200021101031101ffc4001f0000010501010101010100000000000000000102030405060708090a0bffc400b5100002010303020403050504040000017d01020300041105122131410613516107227114328191a1082342b1c11552d1f02433627282090a161718191a25262728292a3435363738393a434445464748494a535455565758595a636465666768696a737475767778797a838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9faffc4001f0100030101010101010101010000000000000102030405060708090a0bffc400b51100020102040403040705040400010277000102031104052131061241510761711322328108144291a1b1c109233352f0156272d10a162434e125f11718191a262728292a35363738393a434445464748494a535455565758595a636465666768696a737475767778797a82838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9faffda000c03010002110311003f00f9fe8a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a0028a28a00fffd9");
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
        // Feature reports here are 32 bytes long, with zeros after the command bytes.
        byte[] payload = new byte[32];
        payload[0] = 0x03;
        payload[1] = 0x02;
        device.write_feature(payload);
    }

    @Override
    public void setBrightness(int brightness){
        // Clamped to 0..99 before being written as byte 2 of the report.
        brightness = brightness > 99 ? 99 : brightness < 0 ? 0 : brightness;
        byte[] payload = new byte[32];
        payload[0] = 0x03;
        payload[1] = 0x58;
        payload[2] = (byte) brightness;
        device.write_feature(payload);
    }

    @Override
    public void setKeyImage(int key, byte[] image){
        // Accepts only keys 0 to 14; any other key is logged and ignored.
        if(Math.min(Math.max(key, 0), KEY_COUNT - 1) != key) {System.err.println("StreamDeckMini Key "+key+" doesn't exist"); return;}
        if(image == null || image.length==0){ System.err.println("Image is null for Key "+key); return;}
        int page_number = 0;
        int bytes_remaining = image.length;
        while (bytes_remaining > 0) {
            int this_length = Math.min(bytes_remaining, IMAGE_REPORT_PAYLOAD_LENGTH);
            int bytes_sent = page_number * IMAGE_REPORT_PAYLOAD_LENGTH;

            // Header: 0x02, 0x07, the key, 1 on the last page, then this page's length and the
            // page number, each as two bytes with the low byte first. A 468-byte page gives 0xD4,
            // 0x01 for its length.
            byte[] header = {0x02, 0x07, (byte) key, (byte) (this_length == bytes_remaining ? 1 : 0), (byte) (this_length & 0xff), (byte) (this_length >> 8), (byte) (page_number & 0xff), (byte) (page_number >> 8)};
            byte[] payload = Arrays.copyOfRange(image, bytes_sent, bytes_sent+this_length);
            // For example, 2500 image bytes go as pages 0 and 1 with 1016 bytes each, then page 2
            // with 468 bytes and 548 zero bytes, so every report is 1024 bytes.
            byte[] padding = new byte[IMAGE_REPORT_PAYLOAD_LENGTH-payload.length];

            ByteBuffer bb = ByteBuffer.allocate(header.length+this_length+padding.length);
            bb.put(header);
            bb.put(payload);
            bb.put(padding);
            device.write(bb.array());
            // The loop ends once every byte has been sent; an empty image was already rejected, so
            // at least one report goes out.
            bytes_remaining = bytes_remaining - this_length;
            page_number = page_number + 1;
        }
    }

    @Override
    public String serial() {return device.serial();}

}
