/*
 * Lists the running processes from one SNMP walk and keys them by the index in OID component 11.
 * Column 2 gives the name and column 4 gives the path. After the walk, two single gets per process
 * probe the CPU and memory OIDs for that index. A capability flag is set only when the response is
 * not an exception, and an IOException simply leaves the flag false.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpProcessModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpProcess {

	public static HashMap<Integer, SnmpProcessModel> getProcess(SnmpClient snmp) throws IOException {
		HashMap<Integer, SnmpProcessModel> entry = new HashMap<Integer, SnmpProcessModel>();
		String oid = ".1.3.6.1.2.1.25.4.2.1";
		List<VariableBinding> snapshot = snmp.walk(oid, true);
		
		// 1: search for tables
		for(VariableBinding vb : snapshot) {
			int index = vb.getOid().get(11);
			if( ! entry.containsKey(index)) {
				entry.put(index, new SnmpProcessModel());
			}
			// This runs for every binding; repeating it is harmless because the same index is
			// written each time.
			entry.get(index).setHrSWRunIndex(index);
			
			switch(vb.getOid().get(10)) {
				case 2:
					entry.get(index).setName(vb.getVariable().toString());
					break;
				case 4:
					entry.get(index).setPath(vb.getVariable().toString());
					break;
			}
		}
		
		// 2: search if CPU is supported
		String cpu = ".1.3.6.1.2.1.25.5.1.1.1.";
		// One request per process per probe, so N processes cost 2N gets after the walk.
		for(int index : entry.keySet()) {
			try {
				if( ! snmp.get(cpu + Integer.toString(index)).isException())
					entry.get(index).setCpuCapable(true);
			} catch (IOException e) {
				;
			}
		}
		
		// 3: search if MEM is supported
		String mem = ".1.3.6.1.2.1.25.5.1.1.2.";
		for(int index : entry.keySet()) {
			try {
				if( ! snmp.get(mem + Integer.toString(index)).isException())
					entry.get(index).setMemCapable(true);
			} catch (IOException e) {
				;
			}
		}
		
		return entry;
	}
		
}
