/*
 * Maps a network outward from one seed device by following CDP neighbour tables over SNMP, one
 * level of neighbours per pass. run puts an SnmpHost for the seed into _runnables, then calls scan
 * once for pass 0 and once for each pass up to _deep. Each scan runs the hosts not yet terminated
 * on a thread pool, reads their CDP entries, pings each unseen neighbour address and adds a new
 * SnmpHost for it with the same SNMP credentials, to be run by the next scan. Client IPs and MAC
 * vendors learned from the hosts are copied onto switch interfaces along the way, and other
 * threads can follow progress through isRunning, isTerminated, getPassProgress and getLog.
 */
package fr.fenvavio.com.snmp;

import fr.fenvavio.com.snmp.models.SnmpCDPModel;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.workers.SnmpSMIBridge;
import fr.fenvavio.common.OperatingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SnmpCDPScan implements Runnable
{
	private String _ip = null;
    private int _port = 0;
    private String _community = null;
    private int _version = 0;
    private String _authProtocol;
	private String _authPassphrase;
	private String _privProtocol;
	private String _privPassphrase;
	private int _deep = 1;

    /**
     * Volatile so that threads polling isRunning and isTerminated see the values set by the thread
     * executing run.
     */
    private volatile boolean terminated = false;
    private volatile boolean running = false;
    /**
     * Every host to scan or already scanned, keyed by its address; getResults returns these.
     */
    private final ConcurrentHashMap<String, SnmpHost> _runnables = new ConcurrentHashMap<String, SnmpHost>();
    /**
     * Neighbours found in any pass, keyed by address; it is never cleared and is merged into
     * _runnables at the end of each scan.
     */
    private final ConcurrentHashMap<String, SnmpHost> _resultsTemp = new ConcurrentHashMap<String, SnmpHost>();
    /**
     * CDP device IDs already added, so a device that announces several addresses is scanned only
     * once.
     */
    private final List<String> _cdpNames = new ArrayList<String>();
    private int current_pass = 0;
    /**
     * Static, so the text is shared by every instance in the JVM and keeps growing across scans;
     * getLog returns all of it.
     */
    private static StringBuffer _log = new StringBuffer("");
	
	public SnmpCDPScan(String ip, int port, String community, int version, int deep)
	{
		this._ip = ip;
		this._port = port;
		this._community = community;
		this._version = version;
		this._deep = deep;
	}
	
	public SnmpCDPScan(String ip, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase, int deep)
	{
		this._ip = ip;
		this._port = port;
		this._community = community;
		this._version = version;
		this._authProtocol = authProtocol;
		this._authPassphrase = authPassphrase;
		this._privProtocol = privProtocol;
		this._privPassphrase = privPassphrase;
		this._deep = deep;
	}
	
	public static void main(String[] args) {
		SnmpCDPScan test = new SnmpCDPScan(System.getProperty("snmp.host", "10.49.0.10"),161,System.getProperty("snmp.community", "COMMUNITY"), 2, 2);
		test.run();
	}
	
	
	public static void executeRunnables(ConcurrentHashMap<String, SnmpHost> runnables) throws InterruptedException
	{
        // The pool has at most 50 threads; an empty map gives a pool size of 0, which
        // Executors.newFixedThreadPool rejects with IllegalArgumentException.
        ExecutorService service= Executors.newFixedThreadPool(Math.min(50, runnables.size()));
       
        for (SnmpHost r : runnables.values())
        {
		    // Hosts that report isTerminated are skipped, so hosts from earlier passes are not
		    // queried again.
		    if (!r.isTerminated()) {
		    	System.out.println("Scan : " + r.get_ip() +" : " + r.get_community() + " : " + r.get_version() + " => terminated = " + r.isTerminated());
		    	_log.append("Discover : " + r.get_ip() + "\n");
		        service.execute(r);
		    }
        }
        
        service.shutdown();
        // Waits at most 20 minutes; after that the method returns while unfinished tasks keep
        // running.
        service.awaitTermination(20L, TimeUnit.MINUTES);
        System.out.println("End execute runnable");
    }
	
	private void scan() throws InterruptedException
	{
		executeRunnables(this._runnables); // on execute tous les run
		
		// For a non-negative _deep, every call from run passes this test, so neighbour discovery
		// follows each scan, including the last one.
		if(this.current_pass<=this._deep) // Partie plus complexe pour remplir _runnables
		{
			System.out.println("Inject for new pass");
			for (SnmpHost sh : this._runnables.values()) // Ici, on boucle sur chaque host et on classe les interfaces, les cdp, etc..
			{
				if(sh.getIpMacAssociation()!=null)
				{
					// Associations accumulate across hosts and passes, and a later entry for the
					// same MAC replaces an earlier one.
					this.ipMacAssociation.putAll(sh.getIpMacAssociation());
				}	
				if (sh.getCdpModel() != null)
				{
					for (SnmpCDPModel scm : sh.getCdpModel().values())
					{
						// A neighbour is taken only if its formatted address is non-empty and not
						// already queued or discovered, its device ID does not contain "sep" in
						// any letter case, and that ID has not been added before.
						if(!_runnables.containsKey(scm.getCdpCacheAddressFormated()) && !_resultsTemp.containsKey(scm.getCdpCacheAddressFormated()) && !scm.getCdpCacheAddressFormated().isEmpty() && !scm.getCdpCacheDeviceId().toLowerCase().contains("sep") && !_cdpNames.contains(scm.getCdpCacheDeviceId()))
						{
							// Only neighbours that answer ping get a host; the others are not kept
							// and are tested again whenever another host reports them.
							if(OperatingSystem.isReachableByPing(scm.getCdpCacheAddressFormated()))
							{
								System.out.println("Add " + scm.getCdpCacheAddressFormated() + " ID CDP : " + scm.getCdpCacheDeviceId());
								this._cdpNames.add(scm.getCdpCacheDeviceId());
								if(_version==3)
									_resultsTemp.put(scm.getCdpCacheAddressFormated(), new SnmpHost(scm.getCdpCacheAddressFormated(), _port, _community, _version, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase));
								else
									_resultsTemp.put(scm.getCdpCacheAddressFormated(), new SnmpHost(scm.getCdpCacheAddressFormated(), _port, _community, _version));
								// The CDP device ID becomes both the host's CDP ID and its
								// hostname before the host is scanned.
								_resultsTemp.get(scm.getCdpCacheAddressFormated()).setCdpDeviceId(scm.getCdpCacheDeviceId());
								_resultsTemp.get(scm.getCdpCacheAddressFormated()).setHostname(scm.getCdpCacheDeviceId());
								System.out.println("- done");
							}
						}
						
					}
					
					System.out.println("Start Mac IP Association :");
					// Interface enrichment runs only for hosts that returned a CDP model, and
					// looks up each client MAC among the associations gathered so far.
					if(sh.getInterfacesModel()!=null)
					{
						for(SnmpInterfaceModel sim : sh.getInterfacesModel().values())
						{
							System.out.print('.');
							if(ipMacAssociation.containsKey(sim.getClientMac()))
							{
								SnmpSMIBridge.ScanResult sr = ipMacAssociation.get(sim.getClientMac());
								if(sr!=null)
								{
									sim.setClientMacVendor(sr.getMacVendor());
									sim.setClientIp(sr.getIp());
									System.out.println("Set " + sim.getIfName() + " mac/ip " + sim.getClientMac() + " ("+sr.getIp()+" / " + sr.getMacVendor() + ")");
								}
							}
						}
					}
					System.out.println("End of Mac IP Association");
				}
			}
			System.out.println("Put New ID in list");
			// New hosts join _runnables only after the loop, so the following scan executes them,
			// not this one.
			_runnables.putAll(_resultsTemp);
		}
	}
	
	protected HashMap<String, SnmpSMIBridge.ScanResult> ipMacAssociation = new HashMap<String, SnmpSMIBridge.ScanResult>();
	
	public void run()
	{
		this.running = true;
		try
		{
			_log.append("Level : " + this.current_pass + "\n");
			if(_ip.contains("/"))
			{
				String[] subnet = _ip.split("/");
				_ip = subnet[0];
			}
			
			if(_version==3)
				this._runnables.put(this._ip, new SnmpHost(this._ip, this._port, this._community, this._version, this._authProtocol, this._authPassphrase, this._privProtocol, this._privPassphrase));
			else
				this._runnables.put(this._ip, new SnmpHost(this._ip, this._port, this._community, this._version));
				
			scan();
			System.out.println("End of scan");
			// Once the first scan has found the seed's own CDP ID, it goes into _cdpNames, so a
			// neighbour table listing the seed under another address does not add it again.
			if(!"".equals(_runnables.get(this._ip).getCdpDeviceId()))
			{
				this._cdpNames.add(_runnables.get(this._ip).getCdpDeviceId());
				System.out.println("Add ID : " + _runnables.get(this._ip).getCdpDeviceId());
			}
			
			System.out.println("End of pass " + this.current_pass + " of " + this._deep);
			_log.append("End of pass " + this.current_pass + " of " + this._deep);
			//Relance le scan pour catch les éléments contenu dans les CDP
			this.current_pass = 1;
			// With _deep set to 2, scan runs for pass 0 above and then for passes 1 and 2, three
			// scans in all; neighbours found in one pass are queried in the next.
			while(this.current_pass<=this._deep)
			{
				System.out.println("Pass " + this.current_pass + " of " + this._deep);
				_log.append("Level : " + this.current_pass + "\n");
				scan();
				this.current_pass++;
			}
		}
		catch(Exception e)
		{
			// Any exception ends the remaining passes; the finally block still marks the scan as
			// terminated and no longer running.
			e.printStackTrace();
		}
		finally
		{
			this.terminated = true;
			this.running = false;
		}
	}
	
	public void printResults()
	{
		for (SnmpHost sh : _runnables.values())
		{
			System.out.println("------------------------");
			System.out.println("Host " + sh.get_ip());
			if (sh.getCdpModel() != null)
			{
				for (SnmpCDPModel scm : sh.getCdpModel().values())
				{
					System.out.print(" Interface ");
					if (sh.getInterfacesModel() != null && sh.getInterfacesModel().get(scm.getCdpCacheIfIndex()) != null)	
						System.out.print(sh.getInterfacesModel().get(scm.getCdpCacheIfIndex()).name);
					else
						System.out.print(scm.getCdpCacheIfIndex());
					System.out.println("\t => Connecté à " + scm.getCdpCacheDeviceId() + ":" + scm.getCdpCacheDevicePort() + " (" + scm.getCdpCachePlatform() + " - " + scm.getCdpCacheAddressFormated() + ")");
				}
			}
		}
	}
	
	private int percent = 0;
	
	public synchronized int getPassProgress()
	{
		int terminated = 0;
		for(SnmpHost sh : this._runnables.values())
		{
			if(sh.isTerminated())
				terminated++;
		}
		// Math.max keeps an empty map from dividing by zero; with 3 of 8 hosts terminated, integer
		// division gives 37.
		percent = (terminated*100)/(Math.max(1,this._runnables.size()));
		return percent;
	}
	
	public String getID()
	{
		return this._ip.replace(".", "");
	}
	
	public String get_ip()
    {
    	return this._ip;
    }
    public void set_ip(String _ip)
    {
    	this._ip = _ip;
    }
    
    public boolean isTerminated()
    {
    	return this.terminated;
    }
    
    public void setTerminated(boolean terminated)
    {
    	this.terminated = terminated;
    }

	public int get_port()
    {
    	return this._port;
    }
	
	public String get_community()
    {
    	return this._community;
    }
	
	public int get_version()
    {
    	return this._version;
    }
	
	public HashMap<String, SnmpHost> getResults()
	{
		// A new map holding the same SnmpHost objects, so callers can change the map without
		// touching _runnables.
		HashMap<String, SnmpHost> res = new HashMap<String, SnmpHost>();
		res.putAll(this._runnables);
		return res;
	}
	
	public int getCurrent_pass()
    {
    	return this.current_pass;
    }
	
	public void setCurrent_pass(int current_pass)
	{
		this.current_pass = current_pass;
	}
	
	public String getLog()
	{
		return _log.toString();
	}
	
	
	public boolean isRunning()
	{
		return this.running;
	}
	
}
