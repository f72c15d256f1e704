/*
 * Answers an XML request in place: when the root's type attribute is "request", its request
 * attribute selects one of three actions. These are adding device and OS information, appending
 * the configuration, or applying the root as the new configuration. Results are added as children
 * of the given root, and nothing is returned.
 */
package fr.fenvavio.com.protocols;

import fr.fenvavio.common.Device;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.ServerConfiguration;

import org.jdom2.Element;

public class NDSCollectorProtocol {
	
	protected ServerConfiguration _conf;
	
	public NDSCollectorProtocol(ServerConfiguration conf) {
		// The assert runs only when assertions are enabled; otherwise a null conf is stored.
		assert(conf!=null);
		
		_conf=conf;
	}
	
	public void manageRequest(Element root) {
		// A root without a type attribute makes getAttribute return null, and this line then
		// throws NullPointerException.
		String type=root.getAttribute("type").getValue();
		if (type.equals("request")) {
			String request=root.getAttribute("request").getValue();
			if (request.equals("system information")) {
				root.addContent(Device.getAllDeviceInfo("Device"));
				root.addContent(OperatingSystem.getAllSystemInfo("Environment"));
			} 
			else if (request.equals("get config")) {
				root.addContent(_conf.getConfig());
			} 
			else if (request.equals("set config")) {
				try {
					_conf.setConfig(root);
				} catch (Exception e) {
					// A failed setConfig is only printed; the caller gets no signal.
					e.printStackTrace();
				}
			}
		}
	}

}
