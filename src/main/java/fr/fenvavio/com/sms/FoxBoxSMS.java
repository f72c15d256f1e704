/*
 * Sends SMS requests to a FoxBox HTTP script as URL-encoded form POSTs and returns the script's
 * reply text. An instance holds the script address and the credentials, and both request methods
 * put the credentials in every form. sendSMS targets one phone number, while sendOnCallSMS sends a
 * primary server, a secondary server and a calendar instead. The static methods build a throwaway
 * instance for a single send.
 */
package fr.fenvavio.com.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FoxBoxSMS {
	private String _url;
	private String _username;
	private String _password;
	
	/**
	 * @param foxBoxUrl address of the FoxBox SMS script
	 * @param username
	 * @param password
	 */
	public FoxBoxSMS(String foxBoxUrl, String username, String password)
	{
		this._url = foxBoxUrl;
		this._username = username;
		this._password = password;
	}

	// Form values are URL-encoded so that '&', '=' or '+' in them stay part of the value
	private static String encode(String value) throws UnsupportedEncodingException
	{
		// A null value passes through, and StringBuilder.append then writes the four characters
		// "null" into the form.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	public String sendSMS(String from, String to, String message) throws IOException
	{
		 // A ten-digit number starting with 0 is rewritten in international form with prefix 33,
		 // so "0600000000" becomes "33600000000"; any other number, such as one already starting
		 // with 33, is sent as given.
		 if(to.startsWith("0") && to.length()==10)
	    	{
	    		to = to.substring(1);
	    		to = "33"+to;
	    	}
	        StringBuilder builder = new StringBuilder();
	        builder.append("username=").append(encode(_username));
	        builder.append("&pwd=").append(encode(_password));
	        builder.append("&from=").append(encode(from));
	        builder.append("&nphone=").append(encode(to));		
	        builder.append("&testo=").append(encode(message));
	        // The encoded form holds only ASCII characters, so the byte count used for
	        // Content-Length equals the character count whatever the default charset is.
	        byte[] data = builder.toString().getBytes();
	        URL url = new URL(this._url);
	        HttpURLConnection con = (HttpURLConnection)url.openConnection();
	        con.setUseCaches(false);
	        con.setDoOutput(true);
	        con.setRequestMethod("POST");
	        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        con.setRequestProperty("Content-Length", Integer.toString(data.length));
	        // Closing the output stream completes the request body; getInputStream then sends the
	        // request and throws IOException on an HTTP error status.
	        OutputStream output = con.getOutputStream();
	        output.write(data);
	        output.close();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        StringBuilder retour = new StringBuilder();
	        String line = null;
	        // Lines are joined without separators, so a multi-line reply comes back as one string.
	        while ((line = reader.readLine()) != null)
	        	retour.append(line);
	        return retour.toString();
	}
	
	public String sendOnCallSMS(String from, String message, String primaryserver, String secondaryserver, String calendar) throws IOException
	{
		// Follows the same form and request steps as sendSMS, but with no phone number and so no
		// number rewriting; the three extra fields go to the script as given after encoding.
		StringBuilder builder = new StringBuilder();
        builder.append("username=").append(encode(_username));
        builder.append("&pwd=").append(encode(_password));
        builder.append("&from=").append(encode(from));
        builder.append("&testo=").append(encode(message));
        builder.append("&primaryserver=").append(encode(primaryserver));
        builder.append("&secondaryserver=").append(encode(secondaryserver));
        builder.append("&calendar=").append(encode(calendar));
        
        byte[] data = builder.toString().getBytes();
        URL url = new URL(this._url);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Content-Length", Integer.toString(data.length));
        OutputStream output = con.getOutputStream();
        output.write(data);
        output.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder retour = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        	retour.append(line);
        return retour.toString();
	}
	
	public static String sendSMS(String foxBoxUrl, String username, String password, String from, String to, String message) throws IOException
	{
		// Each call makes a new instance, so nothing is kept between sends.
		FoxBoxSMS fbs = new FoxBoxSMS(foxBoxUrl, username, password);
		return fbs.sendSMS(from, to, message);
	}
	
	public static String sendOnCallSMS(String foxBoxUrl, String username, String password, String from, String message, String primaryserver, String secondaryserver, String calendar) throws IOException
	{
		FoxBoxSMS fbs = new FoxBoxSMS(foxBoxUrl, username, password);
		return fbs.sendOnCallSMS(from, message, primaryserver, secondaryserver, calendar);
	}
	
	public static void main(String[] args) throws IOException {
		// Demo send that uses the foxbox.url system property, or a default address, with
		// placeholder credentials.
		sendSMS(System.getProperty("foxbox.url", "http://sms.example/source/send_sms.php"), "USERNAME", "PASSWORD", "Sender", "33600000000", "Test API NDS");
	}
}
