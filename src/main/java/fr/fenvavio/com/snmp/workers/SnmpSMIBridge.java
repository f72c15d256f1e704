package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpSMIBridge {
	
	public static class ScanResult {
		
		private String ip;
		private String macAddress;
		private String macVendor;
		
		public String getIp() {
			return ip;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public String getMacAddress() {
			return macAddress;
		}
		public void setMacAddress(String macAddress) {
			this.macAddress = macAddress;
		}
		public String getMacVendor() {
			return macVendor;
		}
		public void setMacVendor(String vendor) {
			this.macVendor = vendor;
		}
		
	}
	
	
	public static HashMap<Integer, SnmpInterfaceModel> updateWithMacAddress(SnmpClient snmp, HashMap<Integer, SnmpInterfaceModel> ifEntries, String _ip, int _port, String _community, int _version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase) throws IOException {
		// We have multiple SNMP requests to make because some bridge can have mac address attached to another bridge
		// rather than directly attached to some part.
		
		HashMap<Integer, String> ifIndexMac = new HashMap<Integer, String>();
		
		// First we have to use OID to get VLANs if trunking
		String vtpVlanState = ".1.3.6.1.4.1.9.9.46.1.3.1.1.2";
		List<Integer> vlans = new ArrayList<Integer>();
		List<VariableBinding> vtpVlanStateList = snmp.walk(vtpVlanState, true);
		for(VariableBinding vb : vtpVlanStateList) {
			int index = vb.getOid().get(15);
			vlans.add(index);
		}
		
		if(vtpVlanStateList.isEmpty()) {
			// Add VLAN 1 by default, which is perfectly ok if we are not using VLANs
			vlans.add(1);
		}
		
		for(int vlan: vlans) {
			// In case of Cisco Multi-VLAN, we send SNMP v2c@community@vlan-vlanID
			// Other vendors have different techniques to manage this. Voluntarly ignored here.
			SnmpClient snmpclient = null;
			
			if(vlan == 1) {
				snmpclient = snmp;
			}
			else {
				if(_version == 3) {
					snmpclient = SnmpSystem.isSNMP(_ip, _port, _community, _version, "vlan-" + vlan, authProtocol, authPassphrase, privProtocol, privPassphrase);
				}
				else {
					snmpclient = SnmpSystem.isSNMP(_ip, _port, _community, _version, Integer.toString(vlan));
				}
			
			}
			if(snmpclient == null) {
				// this VLAN's context does not answer
				continue;
			}
			
			// First step: get associations between VLAN ports and interfaces indexes .1.3.6.1.2.1.17.1.4.1.2
			String dot1dBasePortIfIndex = ".1.3.6.1.2.1.17.1.4.1.2";
			HashMap<Integer, Integer> dot1dBasePortAsso = new HashMap<Integer, Integer>();
			List<VariableBinding> dot1dBasePortIfIndexTable = snmpclient.walk(dot1dBasePortIfIndex, true);
			for(VariableBinding vb : dot1dBasePortIfIndexTable) {
				int index = vb.getOid().get(11);
				dot1dBasePortAsso.put(index, vb.getVariable().toInt());
			}
			
			// Then get MAC addresses associations
			// Concat the 6 element of the OID to get the mac address
			String dot1dTpFdbPort = ".1.3.6.1.2.1.17.4.3.1.2";
			List<VariableBinding> dot1dTpFdbPortTable = snmpclient.walk(dot1dTpFdbPort, true);
			for(VariableBinding vb : dot1dTpFdbPortTable) {
				int index1 = vb.getOid().get(11);
				int index2 = vb.getOid().get(12);
				int index3 = vb.getOid().get(13);
				int index4 = vb.getOid().get(14);
				int index5 = vb.getOid().get(15);
				int index6 = vb.getOid().get(16);
				int dot1dBasePortIndex = vb.getVariable().toInt();
				
				String hexa = String.format("%02X", index1);
				hexa += ":" + String.format("%02X", index2);
				hexa += ":" + String.format("%02X", index3);
				hexa += ":" + String.format("%02X", index4);
				hexa += ":" + String.format("%02X", index5);
				hexa += ":" + String.format("%02X", index6);
				hexa = hexa.toUpperCase();
				
				// Find the associations
				if(dot1dBasePortAsso.containsKey(dot1dBasePortIndex)) {
					ifIndexMac.put(dot1dBasePortAsso.get(dot1dBasePortIndex), hexa);
				}
			}
			
			if(vlan != 1) {
				snmpclient.close();
			}
		}
		
		// Go through all entries and set all which matches with the index
		Iterator<Integer> iter = ifEntries.keySet().iterator();
		while (iter.hasNext()) {
			int key = iter.next();
			if(ifIndexMac.containsKey(key)) {
				ifEntries.get(key).setClientMac(ifIndexMac.get(key));
			}
		}
		
		return ifEntries;
	}
	
	/**
	 * Get Vlans list from a switch.
	 * @param snmp The snmpclient instance to use.
	 * @return Map with vlanid as key and vlan name as value.
	 * @throws IOException
	 */
	// FIXME make it not specific to Cisco MIBs
	public static HashMap<Integer, String> getVlansList(SnmpClient snmp) throws IOException {
		HashMap<Integer, String> retour = new HashMap<Integer, String>();
		
		String vtpVlanState = ".1.3.6.1.4.1.9.9.46.1.3.1.1.4";
		List<VariableBinding> vtpVlanStateList = snmp.walk(vtpVlanState);
		for(VariableBinding vb : vtpVlanStateList) {
			int index = vb.getOid().get(15);
			String name = vb.getVariable().toString();
			retour.put(index, name);
		}
		
		return retour;
	}
	
	public static HashMap<String, SnmpSMIBridge.ScanResult> getMacAddressIPAssociation(SnmpClient snmp, String _ip, int _port, String _community, int _version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase) throws IOException {
		// FIXME:do not take 100% we have any VLAN-Trunk => approximative !
		
		// First get VLAN list
		String vtpVlanState = ".1.3.6.1.4.1.9.9.46.1.3.1.1.2";
		List<Integer> vlans = new ArrayList<Integer>();
		List<VariableBinding> vtpVlanStateList = snmp.walk(vtpVlanState);
		for(VariableBinding vb : vtpVlanStateList) {
			int index = vb.getOid().get(15);
			vlans.add(index);	
		}
		
		if(vtpVlanStateList.isEmpty()) {
			// Add VLAN 1 by default, which is perfectly ok if we are not using VLANs
			vlans.add(1);
		}
		
		HashMap<String, SnmpSMIBridge.ScanResult> macipTable = new HashMap<String, SnmpSMIBridge.ScanResult>();
		
		for(int vlan: vlans) {
			// In case of Cisco Multi-VLAN, we send SNMP v2c@community@vlan-vlanID
			// Other vendors have different techniques to manage this. Voluntarly ignored here.
			SnmpClient snmpclient = null;
			
			if(vlan == 1) {
				snmpclient = snmp;
			}
			else {
				if(_version == 3) {
					snmpclient = SnmpSystem.isSNMP(_ip, _port, _community, _version, "vlan-" + vlan, authProtocol, authPassphrase, privProtocol, privPassphrase);
				}
				else {
					snmpclient = SnmpSystem.isSNMP(_ip, _port, _community, _version, Integer.toString(vlan));
				}
			}
			if(snmpclient == null) {
				// this VLAN's context does not answer
				continue;
			}
			
			// Get arp table of the switch
			String table = ".1.3.6.1.2.1.3.1.1.2";
			List<VariableBinding> arpTable = snmpclient.walk(table, true);
			
			if(arpTable == null) {
				continue;
			}
			for(VariableBinding vb : arpTable) {
				try {
					int index1 = vb.getOid().get(12);
					int index2 = vb.getOid().get(13);
					int index3 = vb.getOid().get(14);
					int index4 = vb.getOid().get(15);
					String mac = vb.getVariable().toString().toUpperCase();
					
					StringBuffer ip = new StringBuffer();
					ip.append(index1).append(".").append(index2).append(".").append(index3).append(".").append(index4);
					
					SnmpSMIBridge.ScanResult sr = new SnmpSMIBridge.ScanResult();
					sr.setIp(ip.toString());
					sr.setMacAddress(mac);
					macipTable.put(mac, sr);
					
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
					continue;
				}
				
			}
			if(vlan != 1) {
				snmpclient.close();
			}
		}
		
		return macipTable;
	}
	
	
}
