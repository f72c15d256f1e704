/*
 * Collects a status snapshot from the web API of a LinkHub device. It reads index.html to find the
 * path of build.js, reads a verification key from that script, then logs in through
 * LinkHubWebApiClient with encrypted credentials. It then posts five query operations and wraps
 * each "result" object in the matching LinkHubWebApiClient type inside a LinkHubModel.
 */
package fr.sollafen.alcatel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

public class LinkHubWebApi 
{

	
	
	/**
	 * The class is inner (non-static), so each instance is bound to a LinkHubWebApi. getModel sets
	 * its protected fields directly.
	 */
	public class LinkHubModel
	{
		protected LinkHubWebApiClient.SimStatus ss;
		protected LinkHubWebApiClient.SystemInfo si;
		protected LinkHubWebApiClient.NetworkInfo ni;
		protected LinkHubWebApiClient.ConnectionState cs;
		protected LinkHubWebApiClient.UsageRecord ur;
		
		/**
		 * All five fields must be set, as getModel does, or the first null one throws a
		 * NullPointerException.
		 */
		public void print()
		{
			ss.print();
			si.print();
			ni.print();
			cs.print();
			ur.print();
		}

		public LinkHubWebApiClient.SimStatus getSs() {
			return ss;
		}

		public LinkHubWebApiClient.SystemInfo getSi() {
			return si;
		}

		public LinkHubWebApiClient.NetworkInfo getNi() {
			return ni;
		}

		public LinkHubWebApiClient.ConnectionState getCs() {
			return cs;
		}

		public LinkHubWebApiClient.UsageRecord getUr() {
			return ur;
		}
	}
	
	public LinkHubWebApi() throws Exception
	{
	}
	
	public LinkHubModel getModel(String ip, String password) throws Exception
	{
		LinkHubModel lhm = new LinkHubModel();
		String buildjs = readGetBuildJs(ip);
		// The key comes from build.js, whose path comes from index.html, so both page reads must
		// finish before the client can be built.
		String tcl = readTclKey(ip, buildjs);
		String urlapi = "http://" + ip + "/jrd/webapi";
		LinkHubWebApiClient lc = new LinkHubWebApiClient(ip, password, tcl);
		// The user name is always "admin", and it is encrypted the same way as the password.
		JSONObject jo = lc.postJSONObject(urlapi, LinkHubWebApiClient.getLoginOperation(encrypt("admin"), encrypt(password)));
		JSONObject result = jo.getJSONObject("result");
		// The login token is stored in encrypted form on the client before any of the query posts
		// below run.
		lc._TclRequestVerificationToken = encrypt(result.getString("token"));
		
		jo = lc.postJSONObject(urlapi, LinkHubWebApiClient.getGenericOperation("GetSimStatus"));
		result = jo.getJSONObject("result");
		lhm.ss = new LinkHubWebApiClient.SimStatus(result);
		
		jo = lc.postJSONObject(urlapi, LinkHubWebApiClient.getGenericOperation("GetSystemInfo"));
		result = jo.getJSONObject("result");
		lhm.si = new LinkHubWebApiClient.SystemInfo(result);
		
		jo = lc.postJSONObject(urlapi, LinkHubWebApiClient.getGenericOperation("GetNetworkInfo"));
		result = jo.getJSONObject("result");
		lhm.ni = new LinkHubWebApiClient.NetworkInfo(result);
		
		jo = lc.postJSONObject(urlapi, LinkHubWebApiClient.getGenericOperation("GetConnectionState"));
		result = jo.getJSONObject("result");
		lhm.cs = new LinkHubWebApiClient.ConnectionState(result);
		
		jo = lc.postJSONObject(urlapi, LinkHubWebApiClient.getGenericOperation("GetUsageRecord"));
		result = jo.getJSONObject("result");
		lhm.ur = new LinkHubWebApiClient.UsageRecord(result);
		
		lc.closeConnections();
		
		return lhm;
		
	}
	
	/**
	 * Each char becomes two chars: the key's high nibble combined with
	 * the char's low, then high, nibble XORed with the key's low nibble.
	 */
	public static String encrypt(final String value) 
	{
	     // The key is reused cyclically through i % key.length(), so inputs longer than the key
	     // wrap around to its start.
	     String key = "e5dl12XYVggihggafXWf0f2YSf2Xngd1";
	     StringBuilder sb = new StringBuilder();
	     
	     // Each input char yields two output chars, so "admin" gives 10. Only the low 8 bits of
	     // each char reach n1 and n2, and each output char keeps the key char's bits 4 to 7 as its
	     // high nibble.
	     for (int i = 0; i < value.length(); ++i) {
	          char c = value.charAt(i);
	          int n1 = (0xF & c) ^ (0xF & key.charAt(i % key.length()));
	          int n2 = (0xF & (0xF & c >> 4)) ^ (0xF & key.charAt(i % key.length()));
	          int n3 = (0xF0 & key.charAt(i % key.length())) | n1;
	          int n4 = (0xF0 & key.charAt(i % key.length())) | n2;

	          sb.append((char) n3); 
	          sb.append((char) n4); 
	     }

	     return sb.toString();
	}
	
	
	public static void main(String[] args) throws Exception
	{
		(new LinkHubWebApi()).getModel(System.getProperty("linkhub.host", "192.168.1.1"),"admin").print();
	}
	
	
	/**
	 * http://192.168.1.1/index.html
	 * extract /dist/build.js string from html part of the site 
	 * @param ip
	 * @throws Exception
	 */
	private String readGetBuildJs(String ip) throws Exception {
		String buildPart = null;
		URL url = new URL("http://" + ip + "/index.html");
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		String line;
		// If several lines match, the last one wins. The method returns null if no line matches.
		while ((line = in.readLine()) != null) 
		{
			if (line.contains("/dist/build.js")) 
			{
				int debut = line.indexOf("src=\"") + "src=\"".length();
				// The search for the closing quote starts at debut + 1, so at least one char is
				// always taken.
				int fin = line.indexOf("\"",debut + 1);
				buildPart = line.substring(debut, fin);
			}
		}
		in.close();
		return buildPart;
	}
	
	/**
	 * The scan works the same way as readGetBuildJs, over the script at the path it returned,
	 * which is appended directly after the host.
	 */
	private String readTclKey(String ip, String buildPart) throws Exception {
		String tclVal=null;
		URL url = new URL("http://" + ip + buildPart);
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		String line;
		while ((line = in.readLine()) != null) 
		{
			if (line.contains("_TclRequestVerificationKey")) 
			{
				int debut = line.indexOf("_TclRequestVerificationKey=\"") + "_TclRequestVerificationKey=\"".length();
				int fin = line.indexOf("\"",debut + 1);
				tclVal = line.substring(debut, fin);
			}
		}
		in.close();
		return tclVal;
	}
	
}
