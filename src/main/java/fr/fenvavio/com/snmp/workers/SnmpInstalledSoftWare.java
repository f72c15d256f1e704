/*
 * Walks the installed-software table in bulk and builds one SnmpInstalledSoftWareModel per row
 * index. Columns 2, 3 and 5 are stored as text, and column 4 becomes an enum constant.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpInstalledSoftWareModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpInstalledSoftWare {

    public static HashMap<Integer, SnmpInstalledSoftWareModel> getInstalledSoftWare(SnmpClient snmp) throws IOException {
        HashMap<Integer, SnmpInstalledSoftWareModel>  entry = new HashMap<Integer, SnmpInstalledSoftWareModel> ();
        String oid = ".1.3.6.1.2.1.25.6.3.1";
        List<VariableBinding> snapshot = snmp.walk(oid, true);
        for (VariableBinding vb : snapshot) {
            // The 10-arc prefix fills positions 0 to 9. For .1.3.6.1.2.1.25.6.3.1.2.57, position
            // 10 is column 2 (name) and position 11 is row 57.
            int index = vb.getOid().get(11);
            if (!entry.containsKey(index)){
                entry.put(index,new SnmpInstalledSoftWareModel());
            }
            // Set on every binding, so rows first seen through a skipped column still carry their
            // index.
            entry.get(index).setHrSWInstalledIndex(index);
            switch (vb.getOid().get(10)) {
                case 2:
                    entry.get(index).setName(vb.getVariable().toString());
                    break;
                case 3:
                    entry.get(index).setId(vb.getVariable().toString());
                    break;
                case 4:
                    try {
                        // The number is used directly as an ordinal into hrSWType.values(), so
                        // value 2 picks the constant at position 2. A non-numeric or out-of-range
                        // value is caught, its stack trace printed, and unknown is stored instead.
                        entry.get(index).setType(SnmpInstalledSoftWareModel.hrSWType.values()[Integer.parseInt(vb.getVariable().toString())]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        entry.get(index).setType(SnmpInstalledSoftWareModel.hrSWType.unknown);
                    }
                    break;
                case 5:
                    entry.get(index).setDate(vb.getVariable().toString());
                    break;
            }

        }
        return entry;


    }
}
