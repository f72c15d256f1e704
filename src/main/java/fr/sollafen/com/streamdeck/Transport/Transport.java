/*
 * Declares the device link that the deck classes use. Transport finds devices by vendor id and
 * product id. Each Device is opened and closed, takes output and feature reports, and reports
 * connection changes and raw input reports to its DeviceListeners.
 */
package fr.sollafen.com.streamdeck.Transport;

import java.io.IOException;
import java.util.List;

import io.github.jna4usb.purejavahidapi.HidDevice;

public interface Transport {
    
    public static interface Device {
        
        public static interface DeviceListener {
            public void connected(Device device);
            public void disconnected(Device device);
            /**
             * Receives each raw input report with its length; StreamDeck reads the key states from
             * reportData.
             */
            public void inputEvent(HidDevice source, byte reportID, byte[] reportData, int reportLength);
        }

        public void addDeviceListener(DeviceListener listener);
        public void remDeviceListener(DeviceListener listener);
        
        public void open() throws IOException;
        public void close();
        public boolean connected();        
        public String path();
        public String serial();

        public void write_feature(byte payload[]);
        public byte[] read_feature(byte reportId, int length);
        public int write(byte payload[]);
        public byte[] read();
    }

    public void probe();
    public List<Device> enumerate(int vid, int pid) throws IOException;
    
}
