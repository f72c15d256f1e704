/*
 * Walks one SNMP table and groups its routes into a three-level map keyed by VRF, then next hop,
 * then destination in CIDR form. Each binding's OID gives a column number and a route index. The
 * index is parsed into those three keys, and rows that do not parse are skipped. One model per
 * route then collects the column values, so the bindings of a single route, which arrive as
 * separate walk results, all land on the same object.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.SnmpTools;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.util.SubnetUtils;
import org.snmp4j.smi.VariableBinding;

public class SnmpMplsL3Vpn {

	public static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, SnmpMplsL3VpnModel>>> getSnmpMplsL3Vpn(SnmpClient snmp) throws IOException {
		/* Routes are grouped by VRF, then by next hop, then by destination in CIDR format */
		
		ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, SnmpMplsL3VpnModel>>> entry = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, SnmpMplsL3VpnModel>>>();
		String oid = "1.3.6.1.2.1.10.166.11.1.4.1.1";
		List<VariableBinding> snapshot = snmp.walk(oid, true);
		for(VariableBinding vb : snapshot) {
			// Component 13 is the first component after the 13-component table prefix, so it holds
			// the column number.
			int column = vb.getOid().get(13);
			String index = vb.getOid().toDottedString();
			
			// We remove the 1.3.6.1.2.1.10.166.11.1.4.1.1.column. prefix to keep only the index
			index = index.replace(oid + "." + column + ".", "");
			
			// Split the index into VRF, destination and next hop
			String splitted[] = index.split("\\.1\\.4\\.");
			if(splitted.length != 3) {
				continue;
			}
			// VRF
			String vrf = SnmpTools.intToString(splitted[0]);
			// next hop
			String nextHop = splitted[2];
			String[] tmpSplitted = splitted[1].split("\\.");
			if(tmpSplitted.length != 8) {
				continue;
			}
			String ip = tmpSplitted[0] + "." + tmpSplitted[1] + "." + tmpSplitted[2] + "." + tmpSplitted[3];
			String mask = tmpSplitted[4];
			String cidr = ip + "/" + mask;
			
			// Create the base elements
			if( ! entry.containsKey(vrf)) {
				entry.put(vrf, new ConcurrentHashMap<String, ConcurrentHashMap<String, SnmpMplsL3VpnModel>>());
			}
			if( ! entry.get(vrf).containsKey(nextHop)) {
				entry.get(vrf).put(nextHop, new ConcurrentHashMap<String, SnmpMplsL3VpnModel>());
			}
			if( ! entry.get(vrf).get(nextHop).containsKey(cidr)) {
				entry.get(vrf).get(nextHop).put(cidr, new SnmpMplsL3VpnModel());
				if( ! mask.equalsIgnoreCase("0")) {
					// Routes with a /0 mask get no subnet
					entry.get(vrf).get(nextHop).get(cidr).subnet = new SubnetUtils(cidr);
				}
			}
			// The model is fetched only after the three levels exist, so later columns of the same
			// route update this object instead of creating a new one.
			SnmpMplsL3VpnModel smlvm = entry.get(vrf).get(nextHop).get(cidr);
			// Start populating !
			switch(column) {
				case 7:
					smlvm.mplsL3VpnVrfRteInetCidrIfIndex = vb.getVariable().toInt();
					break;
				case 8:
					// The enum entry is chosen by its ordinal, using the integer value returned by
					// the agent.
					smlvm.mplsL3VpnVrfRteInetCidrType = (SnmpMplsL3VpnModel.inetCidrType.values())[vb.getVariable().toInt()];
					break;
				case 9:
					smlvm.mplsL3VpnVrfRteInetCidrProto = (SnmpMplsL3VpnModel.ipRouteProto.values())[vb.getVariable().toInt()];
					break;
				case 10:
					smlvm.mplsL3VpnVrfRteInetCidrAge = vb.getVariable().toInt();
					break;
				case 12:
					smlvm.mplsL3VpnVrfRteInetCidrMetric1 = vb.getVariable().toInt();
					break;
				case 13:
					smlvm.mplsL3VpnVrfRteInetCidrMetric2 = vb.getVariable().toInt();
					break;
				case 14:
					smlvm.mplsL3VpnVrfRteInetCidrMetric3 = vb.getVariable().toInt();
					break;
				case 15:
					smlvm.mplsL3VpnVrfRteInetCidrMetric4 = vb.getVariable().toInt();
					break;
				case 16:
					smlvm.mplsL3VpnVrfRteInetCidrMetric5 = vb.getVariable().toInt();
					break;
				case 18:
					smlvm.mplsL3VpnVrfRteInetCidrStatus = SnmpTools.RowStatus.values()[vb.getVariable().toInt()];
					break;
			}
		}
		
		return entry;
	}
	
}
