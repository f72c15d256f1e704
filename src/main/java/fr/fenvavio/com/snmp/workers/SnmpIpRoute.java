package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpRouteModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpIpRoute {

	public static HashMap<String, SnmpRouteModel> getRoutes(SnmpClient snmp) throws IOException {
		/* Entries are keyed by the destination IP address in decimal format */
		
		HashMap<String, SnmpRouteModel> entry = new HashMap<String, SnmpRouteModel>();
		String oid = "1.3.6.1.2.1.4.21.1";
		List<VariableBinding> snapshot = snmp.walk(oid, true);
		for(VariableBinding vb : snapshot) {
			String index = vb.getOid().toDottedString();
			
			// We remove the 1.3.6.1.2.1.4.21.1.column. prefix to keep only IP network address in decimal
			index = index.replace(oid + "." + vb.getOid().get(9) + ".", "");
			
			// Create the base element
			if( ! entry.containsKey(index)) {
				entry.put(index, new SnmpRouteModel());
			}
			
			// Start populating !
			switch(vb.getOid().get(9)) {
				case 1:
					entry.get(index).network = vb.getVariable().toString();
					break;
				case 2:
					entry.get(index).ifIndex = vb.getVariable().toInt();
					break;
				case 7:
					entry.get(index).nexthop = vb.getVariable().toString();
					break;
				case 8:
					entry.get(index).type = entry.get(index).type.values()[vb.getVariable().toInt()];
					break;
				case 9:
					entry.get(index).proto = entry.get(index).proto.values()[vb.getVariable().toInt()];
					break;
				case 11:
					entry.get(index).mask = vb.getVariable().toString();
					break;
			}
		}
		
		return entry;
	}
	
}
