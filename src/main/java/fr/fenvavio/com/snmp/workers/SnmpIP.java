/*
 * Fills each known interface model's IPv4 address from the IP address table. There, each binding's
 * value is the interface index and the OID suffix is the address.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpIP {

    public static HashMap<Integer, SnmpInterfaceModel> updateWithIP(SnmpClient snmp, HashMap<Integer, SnmpInterfaceModel> ifEntries) throws IOException {
        String oid = "1.3.6.1.2.1.4.20.1.2";
        List<VariableBinding> snapshot = snmp.walk("." + oid);
        for (VariableBinding vb : snapshot) {
            int ifIndex = vb.getVariable().toInt();
            // Addresses on interfaces that are not in ifEntries are printed to stdout and skipped.
            if (!ifEntries.containsKey(ifIndex)) {
                System.out.println("CDP for unknown interface index : " + ifIndex);
                continue;
            }
            // We will extract the IP from the OID suffix
            String ip = vb.getOid().toDottedString().replace(oid + ".", "");
            ifEntries.get(ifIndex).setIpv4Address(ip);
        }
        return ifEntries;
    }
}
