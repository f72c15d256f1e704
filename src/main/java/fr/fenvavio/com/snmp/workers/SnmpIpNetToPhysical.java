package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.SnmpTools;
import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.smi.VariableBinding;

public class SnmpIpNetToPhysical {
	
	public static ConcurrentHashMap<String, SnmpIpNetToPhysicalModel> getPeers(SnmpClient snmp) throws IOException {
		/* Entries are keyed by the IP address in decimal format, taken from the end of the OID index */
		
		ConcurrentHashMap<String, SnmpIpNetToPhysicalModel> entry = new ConcurrentHashMap<String, SnmpIpNetToPhysicalModel>();
		String oid = "1.3.6.1.2.1.4.35.1";
		List<VariableBinding> snapshot = snmp.walk(oid, true);
		for(VariableBinding vb : snapshot) {
			String index = vb.getOid().toDottedString();
			
			// We remove the 1.3.6.1.2.1.4.35.1.column. prefix to keep only the index
			index = index.replace(oid + "." + vb.getOid().get(9) + ".", "");
			
			// The index is ifIndex.addressType.length.address: we keep only the address
			String splitted[] = index.split("\\.", 4);
			index = splitted[splitted.length - 1];
			
			// Create the base element: interface and address are the index, not columns that a walk returns
			if( ! entry.containsKey(index)) {
				entry.put(index, new SnmpIpNetToPhysicalModel());
				entry.get(index).ipNetToPhysicalIfIndex = vb.getOid().get(10);
				entry.get(index).ipNetToPhysicalNetAddress = index;
			}
			
			// Start populating !
			switch(vb.getOid().get(9)) {
				case 1:
					entry.get(index).ipNetToPhysicalIfIndex = vb.getVariable().toInt();
					break;
				case 3:
					entry.get(index).ipNetToPhysicalNetAddress = vb.getVariable().toString();
					break;
				case 4:
					entry.get(index).ipNetToPhysicalPhysAddress = vb.getVariable().toString();
					break;
				case 6:
					entry.get(index).ipNetToPhysicalType = entry.get(index).ipNetToPhysicalType.values()[vb.getVariable().toInt()];
					break;
				case 7:
					entry.get(index).ipNetToPhysicalState = entry.get(index).ipNetToPhysicalState.values()[vb.getVariable().toInt()];
					break;
				case 8:
					entry.get(index).ipNetToPhysicalRowStatus = SnmpTools.RowStatus.values()[vb.getVariable().toInt()];
					break;
			}
		}
		return entry;
	}
	
}
