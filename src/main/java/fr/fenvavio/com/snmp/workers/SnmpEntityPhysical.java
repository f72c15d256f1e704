/*
 * Walks the physical entity table in bulk and gathers one SnmpEntityPhysicalModel per entity
 * index. After the 11-arc table prefix, each binding's OID gives the column and then the row
 * index. Columns 2, 7 to 11, 13 and 14 fill text fields; any other column only makes sure the
 * entity exists in the map.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpEntityPhysicalModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpEntityPhysical {

    public static HashMap<Integer, SnmpEntityPhysicalModel> getEntityPhysical(SnmpClient snmp) throws IOException {
        HashMap<Integer, SnmpEntityPhysicalModel>  entry = new HashMap<Integer, SnmpEntityPhysicalModel> ();
        String oid = ".1.3.6.1.2.1.47.1.1.1.1";
        List<VariableBinding> snapshot = snmp.walk(oid, true);
        for (VariableBinding vb : snapshot) {
            // Prefix arcs sit at positions 0 to 10. For .1.3.6.1.2.1.47.1.1.1.1.7.1001, position
            // 11 is column 7 (name) and position 12 is index 1001.
            int entPhysicalIndex = vb.getOid().get(12);
            if (!entry.containsKey(entPhysicalIndex)) {
                entry.put(entPhysicalIndex,new SnmpEntityPhysicalModel());
            }

            // Set on every binding, so even a model created from a skipped column carries its
            // index.
            entry.get(entPhysicalIndex).setEntPhysicalIndex(entPhysicalIndex);

            switch (vb.getOid().get(11)) {
                case 2:
                    entry.get(entPhysicalIndex).setEntPhysicalDescr(vb.getVariable().toString());
                    break;
                case 7:
                    entry.get(entPhysicalIndex).setEntPhysicalName(vb.getVariable().toString());
                    break;
                case 8:
                    entry.get(entPhysicalIndex).setEntPhysicalHardwareRev(vb.getVariable().toString());
                    break;
                case 9:
                    entry.get(entPhysicalIndex).setEntPhysicalFirmwareRev(vb.getVariable().toString());
                    break;
                case 10:
                    entry.get(entPhysicalIndex).setEntPhysicalSoftwareRev(vb.getVariable().toString());
                    break;
                case 11:
                    entry.get(entPhysicalIndex).setEntPhysicalSerialNum(vb.getVariable().toString());
                    break;
                case 13:
                    entry.get(entPhysicalIndex).setEntPhysicalModelName(vb.getVariable().toString());
                    break;
                case 14:
                    entry.get(entPhysicalIndex).setEntPhysicalAlias(vb.getVariable().toString());
                    break;
            }

        }
        return entry;
    }
}
