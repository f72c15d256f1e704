/*
 * Holds the SNMP connection settings for one host and, after a scan, the data read from it in
 * public fields. scanHost resolves a hostname, checks reachability by ping, opens a client through
 * SnmpSystem.isSNMP, then fills the system model and each table chosen by its flags. The update
 * methods repeat parts of that path. run() performs the default scan on a thread and then raises
 * the terminated flag. Each table field stays null until its fetch succeeds, and a failed fetch
 * keeps the previous value.
 */
package fr.fenvavio.com.snmp;

import fr.fenvavio.com.snmp.models.SnmpCDPModel;
import fr.fenvavio.com.snmp.models.SnmpEntityPhysicalModel;
import fr.fenvavio.com.snmp.models.SnmpInstalledSoftWareModel;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel;
import fr.fenvavio.com.snmp.models.SnmpProcessModel;
import fr.fenvavio.com.snmp.models.SnmpRouteModel;
import fr.fenvavio.com.snmp.models.SnmpStorageModel;
import fr.fenvavio.com.snmp.models.SnmpSystemModel;
import fr.fenvavio.com.snmp.workers.SnmpCDP;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.com.snmp.workers.SnmpEntityPhysical;
import fr.fenvavio.com.snmp.workers.SnmpInstalledSoftWare;
import fr.fenvavio.com.snmp.workers.SnmpInterface;
import fr.fenvavio.com.snmp.workers.SnmpIpNetToPhysical;
import fr.fenvavio.com.snmp.workers.SnmpIpRoute;
import fr.fenvavio.com.snmp.workers.SnmpMplsL3Vpn;
import fr.fenvavio.com.snmp.workers.SnmpProcess;
import fr.fenvavio.com.snmp.workers.SnmpSMIBridge;
import fr.fenvavio.com.snmp.workers.SnmpStorage;
import fr.fenvavio.com.snmp.workers.SnmpSystem;
import fr.fenvavio.common.OperatingSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SnmpHost implements Runnable {
	private String _ip = null;
	private int _port = 0;
	private String _community = null;
	private int _version = 0;
	private String _authProtocol;
	private String _authPassphrase;
	private String _privProtocol; 
	private String _privPassphrase;

	// /////////////////////////
	// Thread specific
	private boolean terminated = false;
	// ///////////////////////////
	
	private boolean forceHostname = false;
	
	/**
	 * Once true, later scans skip the ping and take the ping branch directly, because the test is
	 * isReachableByPing || ping.
	 */
	public boolean isReachableByPing =false;
	public boolean isReachableBySnmp = false;
	/**
	 * Empty means unresolved. Scans then fill it with the reverse DNS name, or with the IP when
	 * DNS gives null or empty.
	 */
	public String hostname = "";
	private String cdpDeviceId = "";
	
	/**
	 * Null until an SNMP client is obtained. scanHost then reads sysName from it without a null
	 * check on the model.
	 */
	public SnmpSystemModel systemModel = null;
	
	public SnmpHost(String ip_, int port_, String community_, int version_){
		super();
		this._ip = ip_;
		this._port = port_;
		this._community = community_;
		this._version = version_;
	}
	
	public SnmpHost(String ip_, int port_, String community_, int version_, String authProtocol_ , String authPassphrase_ , String privProtocol_ , String privPassphrase_){
		super();
		this._ip = ip_;
		this._port = port_;
		this._community = community_;
		this._version = version_;
		this._authProtocol = authProtocol_;
		this._authPassphrase = authPassphrase_;
		this._privProtocol = privProtocol_;
		this._privPassphrase= privPassphrase_;
	}
	
	public static void main(String[] args) throws IOException{
		SnmpHost host = new SnmpHost("127.0.0.1", 161 ,"public", 2);
		host.run();
		System.exit(1);
		host.scanHost(false,true,false,false,false,false,false,false,false,true);
		System.out.println("Ping " + host.isReachableByPing);
		System.out.println("Snmp " + host.isReachableBySnmp);
		for(String vrf : host.mplsV3VpnModel.keySet()) {
			for(String hop : host.mplsV3VpnModel.get(vrf).keySet()) {
				for(String cidr : host.mplsV3VpnModel.get(vrf).get(hop).keySet()) {
					System.out.println(vrf+";"+hop+";"+cidr);
				}
			}
		}
		
		for(String peer : host.ipNetToPhysical.keySet()) {
			System.out.println(peer + " => " + host.ipNetToPhysical.get(peer).ipNetToPhysicalState.name());
		}
	}
	
	/**
	 * Each table below stays null until its scan flag is on and its fetch succeeds. If a fetch
	 * throws, the table keeps its previous value.
	 */
	public HashMap<String,SnmpSMIBridge.ScanResult> ipMacAssociation = null;
	public HashMap<Integer,SnmpInterfaceModel> interfacesModel = null;
	public HashMap<Integer,SnmpStorageModel> storagesModel = null;
	public HashMap<String,SnmpRouteModel> routesModel = null;
	
	public HashMap<Integer,SnmpProcessModel> processModel = null;
	public HashMap<String,SnmpCDPModel> cdpModel = null;
	
	public HashMap<Integer,SnmpInstalledSoftWareModel> installedSoftWareModel = null;
	public HashMap<Integer,SnmpEntityPhysicalModel> entityPhysicalModel = null;
	
	/**
	 * Nested maps that main reads as VRF, then hop, then CIDR, leading to one SnmpMplsL3VpnModel.
	 */
	public ConcurrentHashMap<String,ConcurrentHashMap<String,ConcurrentHashMap<String,SnmpMplsL3VpnModel>>> mplsV3VpnModel = null;
	public ConcurrentHashMap<String,SnmpIpNetToPhysicalModel> ipNetToPhysical = null;
	
	public String[] osInfos = null;
	
	private boolean isProcessorLoadCapable = false;
	private boolean isMemoryLoadCapable = false;
	
	/**
	 * Port 0 and version 0 count as unset. Only the community is checked, not the v3 credentials.
	 * Every scan and update method returns false without any network access when this check fails.
	 */
	private boolean checkParams(){
		return _ip != null  &&  _port != 0 && _community != null && _version != 0;
	}
	

	public boolean scanHost() throws IOException{
		// Default scan. MAC scan and MPLS VPN are off, and the other eight tables are on, in the
		// flag order of the method below.
		return scanHost(false,false,true,true,true,true,true,true,true,true);
	}
	
	/**
	 * Returns true whenever the parameters are valid, even if the host answers neither ping nor
	 * SNMP. Reachability goes only into the two isReachable fields.
	 */
	public boolean scanHost(boolean macScan_,boolean mplsV3Vpn_,boolean entityPhysical_, boolean installedSoftWare_,boolean process_, boolean routes_, boolean cdp_, boolean interfaces_, boolean storages_, boolean netToPhysical_) throws IOException{
		if(checkParams()){
			// The reverse lookup runs before the ping so that both hostname branches can use it.
			String dns = OperatingSystem.getDnsReverse(_ip);
			
				if(isReachableByPing || OperatingSystem.isReachableByPing(_ip)){
					isReachableByPing = true;
					if(!forceHostname) {
						if("".equals(hostname)) {
							if(dns == null || "".equals(dns)) {
								hostname = _ip;
							}else {
								hostname = dns;
							}
						}
						// Even when hostname is already set, a non-empty DNS name replaces it on
						// each reachable scan.
						if(dns != null && !"".equals(dns))
							hostname = dns;
					}
				}else {
					// On an unreachable host only an empty hostname is filled, so a previous name
					// survives.
					if("".equals(hostname)) {
						if(dns == null || "".equals(dns)) {
							hostname = _ip;
						}else {
							hostname = dns;
						}
					}
				}
			
			// A null client means the host did not answer SNMP. In that case every table is left
			// as it was, and the method still returns true.
			SnmpClient snmp = SnmpSystem.isSNMP(_ip, _port, _community, _version, null, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase);
			if(snmp != null){
				isReachableBySnmp = true;
				systemModel = SnmpSystem.getSystem(snmp);
				if(dns!= null && dns.equalsIgnoreCase(_ip) && !"".equals(systemModel.sysName))
					hostname = systemModel.sysName;
				// Capability is probed by asking SnmpSystem.isSnmpCapable about this OID on the
				// same client.
				isProcessorLoadCapable = SnmpSystem.isSnmpCapable(snmp, "1.3.6.1.2.1.25.3.3.1.2");
				osInfos = SnmpSystem.getOSVersion(snmp);
				try{
					// A failure here only prints a message, and cdpDeviceId keeps its last value.
					setCdpDeviceId(SnmpSystem.getCdpDeviceId(snmp));
				}catch(Exception e){System.out.println("Unable to determine CDP Device ID");}
				
				// Memory entries are removed from the storages and only flag memory load capability
				if(storages_){
					storagesModel  = SnmpStorage.getStorages(snmp);
					// Keys are gathered first and removed after the loop, because removing inside
					// the keySet iteration would break the iteration. For example, an entry
					// described as "Physical memory" is removed and sets isMemoryLoadCapable.
					// isMemoryLoadCapable is never reset to false.
					List<Integer> toDelete = new ArrayList<Integer>();
					for(int key : storagesModel.keySet()){
						SnmpStorageModel ssm = storagesModel.get(key);
						if((ssm.getDesc().contains("Swap") || ssm.getDesc().contains("Virtual") || ssm.getDesc().contains("Real") || ssm.getDesc().contains("Physical") || ssm.getDesc().contains("Cached"))){
							isMemoryLoadCapable = true;
							toDelete.add(key);
						}
					}
					for(int ssm : toDelete){
						storagesModel.remove(ssm); 
					}
				}
				if(interfaces_){
					try{
						// macScan_ is also passed to the interface walk, so the MAC setting
						// affects this call as well as the bridge scan.
						interfacesModel = SnmpInterface.getInterfaces(snmp, _ip, _port, _community, _version, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase, macScan_);
					}catch(Exception e){System.err.println("Unable to getInterfaces, " + e.getMessage());}
				}
				if(macScan_){
					try{
						ipMacAssociation = SnmpSMIBridge.getMacAddressIPAssociation(snmp, _ip, _port, _community, _version, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase);
					}catch(Exception e){
						e.printStackTrace();
						System.err.println("Unable to getMacAddressIPAssociation, " + e.getMessage());}
				}
				if(cdp_){
					try{
						cdpModel = SnmpCDP.getCDP(snmp);
					}catch(Exception e){System.err.println("Unable to getCDP, " + e.getMessage());}
				}
				if(routes_){
					try{
						routesModel = SnmpIpRoute.getRoutes(snmp);
					}catch(Exception e){System.err.println("Unable to getRoutes, " + e.getMessage());}
				}
				if(process_){
					try{
						processModel = SnmpProcess.getProcess(snmp);
					}catch(Exception e){System.err.println("Unable to getProcess, " + e.getMessage());}
				}
				if(installedSoftWare_){
					try{
						installedSoftWareModel = SnmpInstalledSoftWare.getInstalledSoftWare(snmp);
					}catch(Exception e){System.err.println("Unable to get Installed SoftWare informations, " + e.getMessage());}
				}
				if(entityPhysical_){
					try{
						entityPhysicalModel = SnmpEntityPhysical.getEntityPhysical(snmp);
					}catch(Exception e){System.err.println("Unable to get Entity Physical informations, " + e.getMessage());}
				}
				if(mplsV3Vpn_){
					try{
						mplsV3VpnModel = SnmpMplsL3Vpn.getSnmpMplsL3Vpn(snmp);
					}catch(Exception e){System.err.println("Unable to get MplsV3 informations");e.printStackTrace();}
				}
				if(netToPhysical_){
					try{
						ipNetToPhysical = SnmpIpNetToPhysical.getPeers(snmp);
					}catch(Exception e){System.err.println("Unable to get IpNetToPhysical informations");e.printStackTrace();}
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Unlike scanHost, the SNMP attempt happens only after ping succeeds or has succeeded before.
	 * An unreachable host changes nothing and still returns true.
	 */
	public boolean updateInstalledSotwares() throws IOException{
		if(checkParams()){
			if(isReachableByPing || OperatingSystem.isReachableByPing(_ip)){
				isReachableByPing = true;
				SnmpClient snmp = SnmpSystem.isSNMP(_ip, _port, _community, _version, null, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase);
				if(snmp != null){
						isReachableBySnmp = true;
					try{
						installedSoftWareModel = SnmpInstalledSoftWare.getInstalledSoftWare(snmp);
					}catch(Exception e){System.out.println("Unable to get Installed SoftWare informations");}
				}
			}
			
		return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reads the system group and the physical entity table, with the same ping-first rule as
	 * updateInstalledSotwares.
	 */
	public boolean updateEntityInformations() throws IOException{
		if(checkParams()){
			if(isReachableByPing || OperatingSystem.isReachableByPing(_ip)){
				isReachableByPing = true;
				SnmpClient snmp = SnmpSystem.isSNMP(_ip, _port, _community, _version, null, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase);
				if(snmp != null){
					isReachableBySnmp = true;
					systemModel = SnmpSystem.getSystem(snmp);
					
					// Any non-null sysName overwrites hostname here, even one set through
					// setHostname or resolved by DNS.
					if(systemModel.sysName != null)
						hostname = systemModel.sysName;
					
					try{
						entityPhysicalModel= SnmpEntityPhysical.getEntityPhysical(snmp);
					}catch(Exception e){System.out.println("Unable to get Entity Physical informations, " + e.getMessage());}
					
				}
			}
		return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Refreshes the system model, OS version, interfaces (without MAC scan) and routes. Each step
	 * has its own try, so one failure does not stop the next steps.
	 */
	public boolean updateSystemInterfacesAndRoutes() throws IOException{
		if(checkParams()){
			if(isReachableByPing || OperatingSystem.isReachableByPing(_ip)){
				isReachableByPing = true;
				// Just to ensure hostname
				String dns = OperatingSystem.getDnsReverse(_ip);
				if(!forceHostname) {
					if("".equals(hostname)) {
						if(dns == null || "".equals(dns)) {
							hostname = _ip;
						}else {
							hostname = dns;
						}
					}
					// Here any non-null DNS result replaces hostname, including an empty string.
					// scanHost requires it to be non-empty.
					if(dns != null)
						hostname = dns;
				}
				
				
				SnmpClient snmp = SnmpSystem.isSNMP(_ip, _port, _community, _version, null, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase);
				if(snmp != null){
					isReachableBySnmp = true;
					try{
						systemModel = SnmpSystem.getSystem(snmp);
						if(dns.equalsIgnoreCase(_ip) && !"".equals(systemModel.sysName))
							hostname = systemModel.sysName;
					
					}catch(Exception e){System.out.println("Unable to get system informations");}
					
					try{
						osInfos = SnmpSystem.getOSVersion(snmp);
					}catch(Exception e){System.out.println("Unable to get OS Informations");}
					
					try{
						// MAC scanning is always off in this refresh, whatever the last scanHost
						// used.
						interfacesModel = SnmpInterface.getInterfaces(snmp, _ip, _port, _community, _version, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase, false);
					}catch(Exception e){System.out.println("Unable to getInterfaces");}
			
					try{
						routesModel = SnmpIpRoute.getRoutes(snmp);
					}catch(Exception e){System.out.println("Unable to getRoutes");}
				}
			}
		return true;
		}else{
			return false;
		}
	}

	@Override
	public void run() {
		// Runs the default scan, which has MAC and MPLS off.
		try {
			scanHost();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set after scanHost returns or fails with an IOException, so isTerminated reports that
		// this run has ended.
		terminated = true;
	}
	
	// Unique identifier
	public String getID(){
		return _ip.replace(".", "");
	}

	public String get_ip() {
		return _ip;
	}

	public boolean isReachableByPing() {
		return isReachableByPing;
	}

	public boolean isReachableBySnmp() {
		return isReachableBySnmp;
	}

	public void set_ip(String _ip) {
		this._ip = _ip;
	}

	public void setReachableByPing(boolean isReachableByPing) {
		this.isReachableByPing = isReachableByPing;
	}

	public void setReachableBySnmp(boolean isReachableBySnmp) {
		this.isReachableBySnmp = isReachableBySnmp;
	}

	public SnmpSystemModel getSystemModel() {
		return systemModel;
	}

	public void setSystemModel(SnmpSystemModel systemModel) {
		this.systemModel = systemModel;
	}

	public HashMap<Integer, SnmpInterfaceModel> getInterfacesModel() {
		return interfacesModel;
	}
	
	public HashMap<Integer, SnmpStorageModel> getStoragesModel() {
		return storagesModel;
	}
	
	public HashMap<String, SnmpRouteModel> getRoutesModel() {
		return routesModel;
	}

	public void setInterfacesModel(HashMap<Integer, SnmpInterfaceModel> interfacesModel) {
		this.interfacesModel = interfacesModel;
	}
	
	public void setStoragesModel(HashMap<Integer, SnmpStorageModel> storagesModel) {
		this.storagesModel = storagesModel;
	}

	public void setRoutesModel(HashMap<String, SnmpRouteModel> routesModel) {
		this.routesModel = routesModel;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}
	
	public String getHostname() {
		return hostname;
	}

	/**
	 * Setting a name here also sets forceHostname, which stops later DNS overrides (see
	 * forceHostname).
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
		forceHostname = true;
	}

	public boolean isProcessorLoadCapable() {
		return isProcessorLoadCapable;
	}

	public boolean isMemoryLoadCapable() {
		return isMemoryLoadCapable;
	}

	public void setProcessorLoadCapable(boolean isProcessorLoadCapable) {
		this.isProcessorLoadCapable = isProcessorLoadCapable;
	}

	public void setMemoryLoadCapable(boolean isMemoryLoadCapable) {
		this.isMemoryLoadCapable = isMemoryLoadCapable;
	}

	public int get_port() {
		return _port;
	}

	public String get_community() {
		return _community;
	}

	public int get_version() {
		return _version;
	}

	public HashMap<Integer,SnmpProcessModel> getProcessModel() {
		return processModel;
	}

	public void setProcessModel(HashMap<Integer, SnmpProcessModel> processModel) {
		this.processModel = processModel;
	}

	public HashMap<String,SnmpCDPModel> getCdpModel() {
		return cdpModel;
	}

	public void setCdpModel(HashMap<String, SnmpCDPModel> cdpModel) {
		this.cdpModel = cdpModel;
	}
	
	public String getCdpDeviceId() {
		return cdpDeviceId;
	}

	/**
	 * The parameter name differs, but it stores the CDP device id that scanHost reads.
	 */
	public void setCdpDeviceId(String cdpIndex) {
		this.cdpDeviceId = cdpIndex;
	}

	public HashMap<String,SnmpSMIBridge.ScanResult> getIpMacAssociation() {
		return ipMacAssociation;
	}

	public void setIpMacAssociation(HashMap<String,SnmpSMIBridge.ScanResult> ipMacAssociation) {
		this.ipMacAssociation = ipMacAssociation;
	}

	public String get_authProtocol() {
		return _authProtocol;
	}

	public void set_authProtocol(String _authProtocol) {
		this._authProtocol = _authProtocol;
	}

	public String get_authPassphrase() {
		return _authPassphrase;
	}

	public void set_authPassphrase(String _authPassphrase) {
		this._authPassphrase = _authPassphrase;
	}

	public String get_privProtocol() {
		return _privProtocol;
	}

	public void set_privProtocol(String _privProtocol) {
		this._privProtocol = _privProtocol;
	}

	public String get_privPassphrase() {
		return _privPassphrase;
	}

	public void set_privPassphrase(String _privPassphrase) {
		this._privPassphrase = _privPassphrase;
	}
	
	
}
