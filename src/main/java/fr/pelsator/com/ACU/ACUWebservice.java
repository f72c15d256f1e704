/*
 * Exposes an RPC-style SOAP service that opens or reads an access-control door over SNMP and
 * checks by ping whether a controller answers. Site-based calls resolve the address from a static
 * table through siteAddress, where system properties can override host and port. The "ByIp"
 * variants take address, port, version and community from the caller instead. Every SNMP call
 * targets the same OID: opening writes the integer 1 and then returns the value read back.
 */
package fr.pelsator.com.ACU;

import fr.fenvavio.common.OperatingSystem;

import fr.fenvavio.com.snmp.workers.SnmpClient;

import java.util.HashMap;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ACUWebservice {


	/**
	 * Maps site identifiers to IPv4 addresses and is filled once by the static initializer; an
	 * unknown identifier looks up as null.
	 */
	private static HashMap<String, String> ips = new HashMap<String, String>();

	public ACUWebservice() {
	}


	static {
		ips.put("TE2-SITE-00CHP-NRO","10.104.255.1");
		ips.put("TE2-SITE-00SLC-NRO","10.104.255.2");
		ips.put("TE2-SITE-00VDB-NRO","10.104.255.3");
		ips.put("TE2-SITE-00BAL-NRO","10.104.255.4");
		ips.put("TE2-SITE-00EPI-NRO","10.104.255.5");
		ips.put("TE2-SITE-00NOZ-NRO","10.104.255.6");
		ips.put("TE2-SITE-00VSY-NRO","10.104.255.7");
		ips.put("TE2-SITE-00LGM-NRO","10.104.255.8");
		ips.put("TE2-SITE-LNS91-NRO","10.104.255.9");
		ips.put("TE2-SITE-MRC91-NRO","10.104.255.10");
		ips.put("TE2-SITE-MTL91-NRO","10.104.255.11");
		ips.put("SEQ-SITE-VMSON","10.98.255.1");
		ips.put("SEQ-SITE-FLEME","10.98.255.2");
		ips.put("SEQ-SITE-LPLEP","10.98.255.3");
		ips.put("SEQ-SITE-LEUSO","10.98.255.4");
		ips.put("SEQ-SITE-LGPON","10.98.255.5");
		ips.put("SEQ-SITE-STMIO","10.98.255.6");
		ips.put("SEQ-SITE-VISOR","10.98.255.7");
	}

	// acu.host, when set, points every site at that address (and acu.port)
	private static String siteAddress(String siteId) {
		return System.getProperty("acu.host", ips.get(siteId)) + "/" + System.getProperty("acu.port", "161");
	}

	@WebMethod
	public String openDoor(String siteId) throws Exception {
		// Site-based calls always use the community "private" and the version argument 2.
		SnmpClient sc = new SnmpClient("udp:" + siteAddress(siteId), "private", 2, null);
		sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1");
		int i = 0;
		// After the first write, the value is written 12 more times at 500 ms intervals, so there
		// are 13 writes over about 6 seconds before the read.
		for(i=0;i<12;i++){  // test 12 fois
			try {
				Thread.sleep(500);
			}
			catch (Exception e) {
				// An interrupted sleep is only printed, and the loop goes on to the next write.
				e.printStackTrace();
			}		
			sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1");
		}


		// The returned text is whatever the agent reports after the last write, not the value that
		// was written.
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();

	}


	@WebMethod
	public String openDoorByIp(String ip,int port,int version,String community) throws Exception {
		SnmpClient sc = new SnmpClient("udp:" + ip+ "/" + Integer.toString(port), community, version, null);
		sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1");
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();

	}

	@WebMethod
	public String getDoorStatus(String siteId) throws Exception {
		SnmpClient sc = new SnmpClient("udp:" + siteAddress(siteId), "private", 2, null);
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();
	}

	@WebMethod
	public String getDoorStatusByIp(String ip,int port,int version,String community) throws Exception {
		SnmpClient sc = new SnmpClient("udp:" + ip+ "/" + Integer.toString(port), community, version, null);
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();
	}

	@WebMethod
	public boolean isAcuReachable(String siteId) throws Exception {
		// Uses the same acu.host override as siteAddress but passes the bare host with no port; an
		// unknown site with no override passes null.
		return isReachableByPing(System.getProperty("acu.host", ips.get(siteId)));
	}
	
	@WebMethod
	public boolean isAcuReachableByIp(String ip) throws Exception {
		return isReachableByPing(ip);
	}

	public static boolean isReachableByPing(String host) {
		return OperatingSystem.isReachableByPing(host);
	}
}
