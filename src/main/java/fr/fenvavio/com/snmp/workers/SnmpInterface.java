package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.snmp4j.smi.VariableBinding;

public class SnmpInterface {
	
	/**
	 * Convert a hex string representing an interface name into a normal string
	 * Hex String are encoded like 31:20:54:72:61:66:66:69:63, we have to
	 * remove ":" then converting to ASCII
	 * @param hexString
	 * @return String
	 */
	public static String hexIfNameToString(String hexString) {
		try {
			if(! hexString.contains(":")) {
				return hexString; // Already a string
			}
			byte[] bytes = Hex.decodeHex(hexString.replaceAll(":", "").toCharArray());
			return (new String(bytes, "utf-8")).trim();
		} catch (Exception e) {
			return hexString;
		}
	}
	
	/**
	 * Get all interfaces for a given SNMP Client connection
	 * @param snmp : SnmpClient instance
	 * @param _ip : ip address of the current client
	 * @param _port : the port (usually 161)
	 * @param _community : SNMP Community (snmp V2 parameter)
	 * @param _version : SNMP version (1, 2, 3)
	 * @param authProtocol : SNMP auth mode (md5, sha)
	 * @param authPassphrase : SNMP auth password
	 * @param privProtocol : SNMP priv protocol (aes, des, ...)
	 * @param privPassphrase : SNMP priv password
	 * @param macAssoc - Indicate if we have to search associations with mac address, because it's a time-expensive process
	 * @return HashMap<Integer, SnmpInterfaceModel>
	 * @throws IOException 
	 */
	public static HashMap<Integer, SnmpInterfaceModel> getInterfaces(SnmpClient snmp, String _ip, int _port, String _community, int _version) throws IOException {
		return SnmpInterface.getInterfaces(snmp, _ip, _port, _community, _version, null, null, null, null, true);
	}
	
	public static HashMap<Integer, SnmpInterfaceModel> getInterfaces(SnmpClient snmp, String _ip, int _port, String _community, int _version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase, boolean macAssoc) throws IOException {
		HashMap<Integer, SnmpInterfaceModel> entry = new HashMap<Integer, SnmpInterfaceModel>();
		
		// 1: Try 64 bits counters
		String oid64 = ".1.3.6.1.2.1.31.1.1.1";
		List<VariableBinding> snapshot = null;
		
		try {
			snapshot = snmp.walk(oid64, true);
		} catch (Exception e) {
			snapshot = null;
		}
		if(snapshot != null) {
			for(VariableBinding vb : snapshot) {
				int index = vb.getOid().get(11);
				if( ! entry.containsKey(index)) {
					entry.put(index, new SnmpInterfaceModel());
					entry.get(index).ifIndex = index;
				}
				switch(vb.getOid().get(10)) {
					case 1:
						// ifName
						String name = SnmpInterface.hexIfNameToString(vb.getVariable().toString());
						entry.get(index).ifName = name;
						entry.get(index).name = name;
						break;
					case 6:
						// ifHCInOctets
						entry.get(index).inOctets = vb.getVariable().toLong();
						break;
					case 7:
						// ifHCInUcastPkts
						entry.get(index).inUcastPkts = vb.getVariable().toLong();
						break;
					case 10:
						// ifHCOutOctets
						entry.get(index).outOctets = vb.getVariable().toLong();
						break;
					case 11:
						// ifHCOutUcastPkts
						entry.get(index).outUcastPkts = vb.getVariable().toLong();
						break;
					case 15:
						// ifHighSpeed
						entry.get(index).speed = vb.getVariable().toLong() * 1000000;
						break;
					case 18:
						// ifAlias
						entry.get(index).alias = SnmpInterface.hexIfNameToString(vb.getVariable().toString());
						break;
				}
			}
		}
		
		// 2: Try 32 bits counters in case we have some unknown interface
		String oid32 = ".1.3.6.1.2.1.2.2.1";
		snapshot = snmp.walk(oid32, true);
		for(VariableBinding vb : snapshot) {
			int index = vb.getOid().get(10);
			if( ! entry.containsKey(index)) {
				entry.put(index, new SnmpInterfaceModel());
				entry.get(index).ifIndex = index;
			}
			switch(vb.getOid().get(9)) {
				case 2:
					// ifDescr
					String name = SnmpInterface.hexIfNameToString(vb.getVariable().toString());
					entry.get(index).ifName = name;
					entry.get(index).name = name;
					entry.get(index).desc = name;
					break;
				case 4:
					// ifMtu
					entry.get(index).mtu = vb.getVariable().toLong();
					break;
				case 5:
					// ifSpeed
					if(entry.get(index).speed == 0) {
						// Because of limitations to 32 bits counters, if the result is 4294967295, we have to force to 10 gigs
						long speed = vb.getVariable().toLong();
						if(speed == 4294967295L) {
							entry.get(index).speed = 10000000000L;
						}
						else {
							entry.get(index).speed = speed;
						}
					}
					break;
				case 6:
					// ifPhysAddress
					entry.get(index).physAddress = vb.getVariable().toString();
					break;
				case 7:
					// ifAdminStatus
					entry.get(index).adminStatus = SnmpInterfaceModel.ifStatus.values()[vb.getVariable().toInt()];
					break;
				case 8:
					// ifOperStatus
					entry.get(index).operStatus = SnmpInterfaceModel.ifStatus.values()[vb.getVariable().toInt()];
					break;
				case 10:
					// ifInOctets, unless the 64 bits counter is known
					if(entry.get(index).inOctets == 0)
						entry.get(index).inOctets = vb.getVariable().toLong();
					break;
				case 11:
					// ifInUCastPkts, unless the 64 bits counter is known
					if(entry.get(index).inUcastPkts == 0)
						entry.get(index).inUcastPkts = vb.getVariable().toLong();
					break;
				case 12:
					// ifInNUCastPkts
					entry.get(index).inNUcastPkts = vb.getVariable().toLong();
					break;
				case 13:
					// ifInDiscards
					entry.get(index).inDiscards = vb.getVariable().toLong();
					break;
				case 14:
					// ifInErrors
					entry.get(index).inErrors = vb.getVariable().toLong();
					break;
				case 15:
					// ifInUnknownProtos
					entry.get(index).inUnknownProtos = vb.getVariable().toLong();
					break;
				case 16:
					// ifOutOctets, unless the 64 bits counter is known
					if(entry.get(index).outOctets == 0)
						entry.get(index).outOctets = vb.getVariable().toLong();
					break;
				case 17:
					// ifOutUcastPkts, unless the 64 bits counter is known
					if(entry.get(index).outUcastPkts == 0)
						entry.get(index).outUcastPkts = vb.getVariable().toLong();
					break;
				case 18:
					// ifOutNUCastPkts
					entry.get(index).outNUcastPkts = vb.getVariable().toLong();
					break;
				case 19:
					// ifOutDiscards
					entry.get(index).outDiscards = vb.getVariable().toLong();
					break;
				case 20:
					// ifOutErrors
					entry.get(index).outErrors = vb.getVariable().toLong();
					break;
				case 21:
					// ifOutQlen
					entry.get(index).outQLen = vb.getVariable().toLong();
					break;
			}
		}
	
		try {
			SnmpCDP.updateWithCDP(snmp, entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(macAssoc) {
				if(_version == 3) {
					SnmpSMIBridge.updateWithMacAddress(snmp, entry, _ip, _port, _community, _version, authProtocol, authPassphrase, privProtocol, privPassphrase);
				}
				else {
					SnmpSMIBridge.updateWithMacAddress(snmp, entry, _ip, _port, _community, _version, authProtocol, authPassphrase, privProtocol, privPassphrase);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SnmpIP.updateWithIP(snmp, entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// All done !
		return entry;
	}

}
