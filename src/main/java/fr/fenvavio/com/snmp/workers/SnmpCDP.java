/*
 * Reads a device's CDP neighbour cache through SnmpClient.walk and turns each table row into an
 * SnmpCDPModel. After the table prefix, each binding's OID holds the column, then the local
 * interface index, then the neighbour's device index. The column picks which field to fill, and
 * the two indexes pick which model. updateWithCDP merges neighbours into existing interface
 * models, keyed by device index inside each interface's cdp map. getCDP builds a standalone map
 * keyed by "ifIndex.deviceIndex". Columns other than 4, 6, 7, 8 and 11 are skipped.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpCDPModel;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpCDP {
    /*
    Walks the CDP cache table (CISCO-CDP-MIB):
    # snmpwalk -O3fn -Ci -v 2c -c public HOST .1.3.6.1.4.1.9.9.23.1.2.1.1
    */

    public static HashMap<Integer, SnmpInterfaceModel> updateWithCDP(SnmpClient snmp, HashMap<Integer, SnmpInterfaceModel> ifEntries) throws IOException {
        // Changes and returns the same ifEntries map it is given; neighbours on interfaces that
        // are not in the map are dropped, not added.
        String oid = ".1.3.6.1.4.1.9.9.23.1.2.1.1";
        // Uses a plain GETNEXT walk here, unlike the bulk walk in getCDP.
        List<VariableBinding> snapshot = snmp.walk(oid);
        for (VariableBinding vb : snapshot) {
            // The prefix has 13 arcs, at positions 0 to 12. For
            // .1.3.6.1.4.1.9.9.23.1.2.1.1.6.10.1, position 13 is column 6, position 14 is
            // interface 10 and position 15 is device 1.
            int cdpCacheIfIndex = vb.getOid().get(14);
            if (!ifEntries.containsKey(cdpCacheIfIndex))
                continue;
            int cdpCacheDeviceIndex = vb.getOid().get(15);
            // The first binding seen for a neighbour creates its model, so later columns of the
            // same row fill that same object.
            if (!ifEntries.get(cdpCacheIfIndex).cdp.containsKey(cdpCacheDeviceIndex)){
                ifEntries.get(cdpCacheIfIndex).cdp.put(cdpCacheDeviceIndex, new SnmpCDPModel());
                ifEntries.get(cdpCacheIfIndex).cdp.get(cdpCacheDeviceIndex).setCdpCacheDeviceIndex(cdpCacheDeviceIndex);
            }
            switch (vb.getOid().get(13)) {
                case 4:
                    ifEntries.get(cdpCacheIfIndex).cdp.get(cdpCacheDeviceIndex).setCdpCacheAddress(vb.getVariable().toString()); 
                    break;
                case 6:
                    ifEntries.get(cdpCacheIfIndex).cdp.get(cdpCacheDeviceIndex).setCdpCacheDeviceId(vb.getVariable().toString());
                    break;
                case 7:
                    ifEntries.get(cdpCacheIfIndex).cdp.get(cdpCacheDeviceIndex).setCdpCacheDevicePort(vb.getVariable().toString());
                    break;
                case 8:
                    ifEntries.get(cdpCacheIfIndex).cdp.get(cdpCacheDeviceIndex).setCdpCachePlatform(vb.getVariable().toString());
                    break;
                case 11:
                    // Native VLAN is read as a number with toInt; the other columns are kept as
                    // text via toString.
                    ifEntries.get(cdpCacheIfIndex).cdp.get(cdpCacheDeviceIndex).setCdpCacheNativeVLAN(vb.getVariable().toInt());
                    break;
            } 

        }
        return ifEntries;
    }

    public static HashMap<String, SnmpCDPModel> getCDP(SnmpClient snmp) throws IOException {
        HashMap<String, SnmpCDPModel>  entry = new HashMap<String, SnmpCDPModel> ();
        String oid = ".1.3.6.1.4.1.9.9.23.1.2.1.1";
        // Bulk walk; SnmpClient falls back to GETNEXT when the session is v1.
        List<VariableBinding> snapshot = snmp.walk(oid, true);
        for (VariableBinding vb : snapshot) {
            int cdpCacheIfIndex = vb.getOid().get(14);
            int cdpCacheDeviceIndex = vb.getOid().get(15);
            // one neighbour a row: several can share an interface
            String row = cdpCacheIfIndex + "." + cdpCacheDeviceIndex;
            // Interface 10 with device 1 gives the key "10.1". Unlike updateWithCDP, rows on every
            // interface index are kept.
            if (!entry.containsKey(row)){
                entry.put(row, new SnmpCDPModel());
                entry.get(row).setCdpCacheIfIndex(cdpCacheIfIndex);
                entry.get(row).setCdpCacheDeviceIndex(cdpCacheDeviceIndex);
            }
            switch (vb.getOid().get(13)) {
                case 4:
                    entry.get(row).setCdpCacheAddress(vb.getVariable().toString()); 
                    break;
                case 6:
                    entry.get(row).setCdpCacheDeviceId(vb.getVariable().toString());
                    break;
                case 7:
                    entry.get(row).setCdpCacheDevicePort(vb.getVariable().toString());
                    break;
                case 8:
                    entry.get(row).setCdpCachePlatform(vb.getVariable().toString());
                    break;
                case 11:
                    entry.get(row).setCdpCacheNativeVLAN(vb.getVariable().toInt());
                    break;
            } 

        }
        return entry;
    }
}
