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
            int EntPhysicalIndex = vb.getOid().get(12);
            if (!entry.containsKey(EntPhysicalIndex)) {
                entry.put(EntPhysicalIndex,new SnmpEntityPhysicalModel());
            }

            entry.get(EntPhysicalIndex).setEntPhysicalIndex(EntPhysicalIndex);

            switch (vb.getOid().get(11)) {
                case 2:
                    entry.get(EntPhysicalIndex).setEntPhysicalDescr(vb.getVariable().toString());
                    break;
                case 7:
                    entry.get(EntPhysicalIndex).setEntPhysicalName(vb.getVariable().toString());
                    break;
                case 8:
                    entry.get(EntPhysicalIndex).setEntPhysicalHardwareRev(vb.getVariable().toString());
                    break;
                case 9:
                    entry.get(EntPhysicalIndex).setEntPhysicalFirmwareRev(vb.getVariable().toString());
                    break;
                case 10:
                    entry.get(EntPhysicalIndex).setEntPhysicalSoftwareRev(vb.getVariable().toString());
                    break;
                case 11:
                    entry.get(EntPhysicalIndex).setEntPhysicalSerialNum(vb.getVariable().toString());
                    break;
                case 13:
                    entry.get(EntPhysicalIndex).setEntPhysicalModelName(vb.getVariable().toString());
                    break;
                case 14:
                    entry.get(EntPhysicalIndex).setEntPhysicalAlias(vb.getVariable().toString());
                    break;
            }

        }
        return entry;
    }
}
