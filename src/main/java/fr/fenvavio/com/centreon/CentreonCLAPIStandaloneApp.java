/*
 * Pulls every host configuration through CentreonCLAPI and saves it as XML. It then scans each
 * host over SNMP on a 20-thread pool, rewriting the XML after each scan and once more at the end.
 * Worker threads change the shared HostConfiguration objects in hostConfigurationMap by setting
 * their sh field. saveToFile is synchronized, so concurrent saves never interleave. The file it
 * writes is the one NdsScanExtract reads.
 */
package fr.fenvavio.com.centreon;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.common.FileUtils;

import java.io.Console;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CentreonCLAPIStandaloneApp {

	private static String FILENAME = "centreonScan.xml";

	/**
	 * Filled by updateCentreonDb before any save; saveToFile serializes whatever it holds at the
	 * moment it is called.
	 */
	Map<String, CentreonCLAPI.HostConfiguration> hostConfigurationMap;

	public void updateCentreonDb(String binary, String username, String password) throws InterruptedException {
		System.out.println("Extract centreon informations");

		CentreonCLAPI cc = new CentreonCLAPI(binary, username, password, false);
		hostConfigurationMap = cc.getHostConfiguration().hostConfigurations;

		// The first save keeps the configuration on disk even if no scan completes.
		saveToFile();

		// SCAN Hosts
		ExecutorService es = Executors.newFixedThreadPool(20);
		int i = 0;
		for (CentreonCLAPI.HostConfiguration hc : hostConfigurationMap.values()) {
			// Lambdas need an effectively final copy of the counter; hosts are numbered from 0, so
			// with 5 hosts the first prints 0/5 and the last 4/5.
			final int is = i;
			es.execute(() -> {
				System.out.println("Scan host " + hc.ipaddress + " (" + is + "/" + hostConfigurationMap.size() + ")");
				// An empty, "2" or "2c" version means SNMP v2, anything else v1
				hc.sh = new SnmpHost(hc.ipaddress, 161, hc.snmpCommunity,
						(((hc.snmpVersion.equalsIgnoreCase("")) || (hc.snmpVersion.equalsIgnoreCase("2")) || (hc.snmpVersion.equalsIgnoreCase("2c"))) ? 2 : 1));
				try {
					hc.sh.updateSystemInterfacesAndRoutes();
					hc.sh.updateEntityInformations();
				} catch (IOException e) {
					System.out.println("Scan host error");
					e.printStackTrace();
					// A failed scan leaves sh null, and NdsScanExtract later skips such hosts.
					hc.sh = null;
				}
				System.out.println("Scan host " + hc.ipaddress + " ended (" + is + "/" + hostConfigurationMap.size() + ")");
				saveToFile();
			});
			i++;
		}

		es.shutdown();
		// If the hour passes, awaitTermination returns false and the final save still writes
		// whatever scans have finished.
		es.awaitTermination(1, TimeUnit.HOURS);
		System.out.println("Final save");
		saveToFile();
	}

	public synchronized void saveToFile() {
		System.out.println("Save data in file " + FILENAME);
		XStream xstream = new XStream(new DomDriver());
		try {
			FileUtils.writeFileStringContent(FILENAME, xstream.toXML(hostConfigurationMap));
		} catch (IOException e) {
			System.out.println("Error when saving faile");
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Console console = System.console();
		if (console == null) {
			System.out.println("Couldn't get Console instance");
			System.exit(0);
		}

		console.printf("Please enter centreon binary location : ");
		String binary = console.readLine();

		console.printf("Please enter your username : ");
		String username = console.readLine();

		char passwordArray[] = console.readPassword("Enter your secret password : ");

		CentreonCLAPIStandaloneApp ccsa = new CentreonCLAPIStandaloneApp();
		ccsa.updateCentreonDb(binary, username, new String(passwordArray));

	}

}
