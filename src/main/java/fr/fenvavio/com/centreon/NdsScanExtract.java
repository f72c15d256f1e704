/*
 * Loads the host map that CentreonCLAPIStandaloneApp saved in centreonScan.xml. It flattens each
 * scanned host's physical entities into output.csv, one semicolon-separated row per entity under a
 * 12-column header. Hosts whose scan failed or returned no entity data produce no rows.
 */
package fr.fenvavio.com.centreon;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.snmp.models.SnmpEntityPhysicalModel;
import fr.fenvavio.common.FileUtils;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.util.Map;

public class NdsScanExtract {

	private static String FILENAME = "centreonScan.xml";

	Map<String, CentreonCLAPI.HostConfiguration> hostConfigurationMap;

	@SuppressWarnings("unchecked")
	public void updateCentreonDb(String binary, String username, String password) throws InterruptedException {

		// Without the scan file there is nothing to export, so the process exits with status -1.
		if (FileUtils.fileExist(FILENAME)) {
			XStream xstream = new XStream(new DomDriver());
			// XStream only deserializes types it has been told to allow; the double wildcard
			// admits every class in fr.fenvavio and its subpackages, covering HostConfiguration,
			// SnmpHost and the entity models.
			xstream.allowTypesByWildcard(new String[] { "fr.fenvavio.**" });
			hostConfigurationMap = (Map<String, CentreonCLAPI.HostConfiguration>) xstream.fromXML(new File(FILENAME));
		} else {
			System.out.println("File not find");
			System.exit(-1);
		}

		StringBuilder sb = new StringBuilder();
		// The first Name column holds the host configuration name, the second the entity's
		// physical name.
		sb.append("Name").append(";").append("Hostname").append(";").append("Index").append(";").append("Name").append(";");
		sb.append("Alias").append(";").append("Description").append(";").append("Firmware Rev").append(";").append("Hardware Rev").append(";");
		sb.append("Model name").append(";").append("Serial Number").append(";").append("Software Rev").append(";").append("Vendor type");
		sb.append('\n');

		for (CentreonCLAPI.HostConfiguration hc : hostConfigurationMap.values()) {
			// sh is null for hosts whose scan threw an IOException.
			if (hc.sh != null) {
				if (hc.sh.entityPhysicalModel != null) {
					for (SnmpEntityPhysicalModel epm : hc.sh.entityPhysicalModel.values()) {
						// StringBuilder.append writes a null reference as the text null, so
						// missing values still fill their column.
						sb.append(hc.name).append(";");
						sb.append(hc.sh.hostname).append(";");
						sb.append(epm.getEntPhysicalIndex()).append(";");
						sb.append(epm.getEntPhysicalName()).append(";");

						sb.append(epm.getEntPhysicalAlias()).append(";");
						sb.append(epm.getEntPhysicalDescr()).append(";");
						sb.append(epm.getEntPhysicalFirmwareRev()).append(";");
						sb.append(epm.getEntPhysicalHardwareRev()).append(";");

						sb.append(epm.getEntPhysicalModelName()).append(";");
						sb.append(epm.getEntPhysicalSerialNum()).append(";");
						sb.append(epm.getEntPhysicalSoftwareRev()).append(";");
						// The twelfth field ends the row without a trailing separator, matching
						// the header.
						sb.append(epm.getEntPhysicalVendorType());

						sb.append('\n');
					}
				}
			}
		}

		try {
			// A write failure is only printed, and the method still returns normally.
			FileUtils.writeFileStringContent("output.csv", sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current map back to the scan file under the instance lock, in the same XStream
	 * XML format that updateCentreonDb loads.
	 */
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

		NdsScanExtract ccsa = new NdsScanExtract();
		ccsa.updateCentreonDb(binary, username, new String(passwordArray));

	}

}
