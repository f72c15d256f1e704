/*
 * Adapts the purejavahidapi library to the Transport interface. enumerate lists the attached HID
 * devices and wraps those whose vendor id and product id both match in unopened Device objects.
 * Device.open opens the handle, installs a removal callback and an input-report callback, and then
 * tells each DeviceListener it connected. Each input report is printed in hex and passed on
 * unchanged to every listener. Writes go out as output reports with id 0 or as feature reports,
 * and open, close, the removal callback and connected() all share the connected flag.
 */
package fr.sollafen.com.streamdeck.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.github.jna4usb.purejavahidapi.DeviceRemovalListener;
import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.InputReportListener;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class HIDAPI implements Transport {
    
    /**
     * Wraps one enumerated HID device. hid stays null until open succeeds, so path, writes and
     * feature reads must follow a successful open.
     */
    public class Device implements Transport.Device {

        HidDevice hid = null;
        HidDeviceInfo info = null;
        /**
         * Set by open and cleared by close and by the removal callback; connected() reads it
         * before it touches the handle.
         */
        boolean connected = false;

        public Device(HidDeviceInfo info){
            this.info=info;
        }


        private List<Transport.Device.DeviceListener> onEventListener = new ArrayList<>();
        public void addDeviceListener(DeviceListener listener) {
            onEventListener.add(listener);
        }

        public void remDeviceListener(DeviceListener listener) {
            onEventListener.remove(listener);
        }
        public void notifyDisconnected() {
            for (DeviceListener dl : onEventListener) {
                dl.disconnected(this);
            }
        }

        /**
         * Turns a byte into two lowercase hex digits, high nibble first: 0x0A gives "0a".
         */
        public String byteToHex(byte num) {
            char[] hexDigits = new char[2];
            hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
            hexDigits[1] = Character.forDigit((num & 0xF), 16);
            return new String(hexDigits);
        }
        @Override
        public void open() throws IOException{
            hid = PureJavaHidApi.openDevice(info);
            System.out.println("HIDAPI Open : "+info.getPath());
            connected=true;
            hid.setDeviceRemovalListener(new DeviceRemovalListener(){
                @Override
                public void onDeviceRemoval(HidDevice source) {
                    connected = false;
                    notifyDisconnected();
                    close();
                }
            });                
            hid.setInputReportListener(new InputReportListener() {
                @Override
                public void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength) {
                    // Logs the report in a form such as "Report = 1 [00 01 ] length = 2" before
                    // forwarding it.
                    StringBuilder sb = new StringBuilder();
                    sb.append("Report = " + reportID).append(" [");
                    for (int i = 0; i < reportLength; i++) {
                        sb.append(byteToHex(reportData[i]) + " ");
                    }
                    sb.append("] length = " + reportLength);
                    System.out.println(sb.toString());

                    // Send input event to software
                    for (DeviceListener dl : onEventListener) {
                        dl.inputEvent(source, reportID, reportData, reportLength);
                    }
                }
            });
            // Listeners are told connected only after both callbacks are installed.
            for (DeviceListener dl : onEventListener) {
                dl.connected(this);
            }
        }

        @Override
        public void close(){
            // The path comes from the open handle when there is one and from the enumeration info
            // otherwise, so close also works on a device that was never opened.
            System.out.println("HIDAPI Close : "+(hid!=null ? hid.getHidDeviceInfo().getPath() : info.getPath()) );            
            connected=false;
            if(hid!=null) {
                hid.close();
            }
            for (DeviceListener dl : onEventListener) {
                dl.disconnected(this);
            }
        }

        @Override
        public boolean connected(){
            // With the flag set, the handle is probed: any exception from getHidDeviceInfo is
            // printed and counts as not connected.
            if(connected) {
                try { 
                    hid.getHidDeviceInfo(); return true;} catch (Exception e) {e.printStackTrace(); return false;}
            } 
            else if(!connected) System.err.println("HIDAPI Device is not connected !");
            return connected;
        }

        @Override
        public String path(){return hid.getHidDeviceInfo().getPath();}

        @Override
        public void write_feature(byte[] payload) {
            hid.setFeatureReport(payload, payload.length);
        }

        @Override
        public byte[] read_feature(byte reportId, int length) {
            byte[] data = new byte[length];
            data[0] = reportId; // the report asked for goes in the first byte
            hid.getFeatureReport(data, length);
            return data;
        }

        @Override
        public int write(byte[] payload) {
            // Sends the payload as an output report with report id 0 and returns the library's
            // result.
            return hid.setOutputReport((byte) 0x00, payload, payload.length);
        }

        @Override
        public byte[] read() {
            System.err.println("HIDAPI read function disable");
            return null;
        }
        
        @Override
        public String serial(){return info.getSerialNumberString();}

    }

    public HIDAPI(){}

    @Override
    public void probe() {
        // Runs an enumeration and discards the result.
        PureJavaHidApi.enumerateDevices();
    }

    @Override
    public List<Transport.Device> enumerate(int vid, int pid) {
        List<Transport.Device> retour = new ArrayList<>();
        // Each call does a fresh enumeration; an empty list means no device matched both ids.
        List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
        for (HidDeviceInfo info : devList) {
            if (info.getVendorId() == vid && info.getProductId() == pid) {
                retour.add(new Device(info));
            }
        }
        return retour;        
    }
    
}
