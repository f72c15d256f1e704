/*
 * Acts as a SOAP facade in which each call builds a fresh OpcuaClient, sets its node identifier
 * and action, and runs it synchronously through OpcuaClientRunner. Results are read from the
 * client's retour once run returns. Because each call has its own client instance, concurrent
 * requests share no result state.
 */
package fr.pelsator.com.OPCUA;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class OPCUAWebservice {

	public OPCUAWebservice() {
	}

	@WebMethod
	public void openDoor(String siteId) throws Exception {
		System.out.println("openDoor WS Start");
		OpcuaClient example =  new OpcuaClient();
		// The node identifier is the site identifier plus ".I1", for example "SITE" becomes
		// "SITE.I1", which is the suffix that browse strips.
		example.setEndpoint(siteId + ".I1");
		example.setAction(OpcuaClient.ACTION.OPENDOOR);
				        OpcuaClientRunner cer = new OpcuaClientRunner(example, false);
				        cer.run();
		System.out.println("openDoor WS End");
	}

	public String getDoorStatus(String siteId) throws Exception {
		System.out.println("getDoorStatus WS Start");
		OpcuaClient example =  new OpcuaClient();
		example.setEndpoint(siteId + ".I1");
		example.setAction(OpcuaClient.ACTION.READDOOR);
		        OpcuaClientRunner cer = new OpcuaClientRunner(example, false);
		        cer.run();
		System.out.println("getDoorStatus WS End");
        // Returns the text of the read value, or "" if the read never ran.
        return example.getRetour();
	}

	public String browse() throws Exception {
		System.out.println("browse WS Start");
		OpcuaClient example =  new OpcuaClient();
		// No node identifier is needed, because browsing starts at the server's root folder.
		example.setEndpoint("");
		example.setAction(OpcuaClient.ACTION.BROWSE);
				        OpcuaClientRunner cer = new OpcuaClientRunner(example, false);
				        cer.run();
        System.out.println("browse WS End");
        System.out.println(example.getRetour());
        // The result is a newline-separated list of site identifiers that can be passed to
        // openDoor or getDoorStatus.
        return example.getRetour();
	}

}
