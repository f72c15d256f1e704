/*
 * Talks JSON-RPC 2.0 over HTTP POST to a router web API: static helpers build operation objects
 * with a method, parameters and a fixed id, and postJSONObject sends one to a given URL and parses
 * the reply as a JSON object. Every request carries the verification key given at construction,
 * plus the token header once a caller sets the public token field, so requests made before that go
 * out without it. One HTTP client serves all requests until closeConnections. The nested Result
 * types print the fields of a reply in key order.
 */
package fr.sollafen.alcatel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * JSON-RPC client of the LinkHub router's web API (/jrd/webapi).
 */
public class LinkHubWebApiClient
{
	private final String verificationKey;
	/**
	 * Created per instance and shared by every post until closeConnections closes it.
	 */
	private final CloseableHttpClient httpClient = HttpClients.createDefault();

	/** The login token, in the router's encoding, sent with each request once set */
	public String _TclRequestVerificationToken = null;

	public LinkHubWebApiClient(String address, String password, String verificationKey)
	{
		this.verificationKey = verificationKey;
	}

	/**
	 * Takes the full URL on each call; the response body is decoded as UTF-8 and must be a JSON
	 * object, or JSONException is thrown, and try-with-resources closes the response after the
	 * body is read.
	 */
	public JSONObject postJSONObject(String url, JSONObject operation) throws IOException
	{
		HttpPost post = new HttpPost(url);
		post.setHeader("_TclRequestVerificationKey", verificationKey);
		// The token header is added only once the field is non-null.
		if (_TclRequestVerificationToken != null) {
			post.setHeader("_TclRequestVerificationToken", _TclRequestVerificationToken);
		}
		post.setEntity(new StringEntity(operation.toString(), ContentType.APPLICATION_JSON));
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			return new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Produces e.g.
	 * {"jsonrpc":"2.0","method":"Login","params":{"UserName":user,"Password":password},"id":"1"}.
	 */
	public static JSONObject getLoginOperation(String user, String password)
	{
		JSONObject params = new JSONObject();
		params.put("UserName", user);
		params.put("Password", password);
		return getOperation("Login", params);
	}

	/**
	 * Same envelope with an empty params object, for calls that take no arguments.
	 */
	public static JSONObject getGenericOperation(String method)
	{
		return getOperation(method, new JSONObject());
	}

	private static JSONObject getOperation(String method, JSONObject params)
	{
		JSONObject operation = new JSONObject();
		operation.put("jsonrpc", "2.0");
		operation.put("method", method);
		operation.put("params", params);
		// Every operation uses the string id 1, and postJSONObject does not compare it with the id
		// in the reply.
		operation.put("id", "1");
		return operation;
	}

	/**
	 * Later posts cannot reuse the closed client.
	 */
	public void closeConnections() throws IOException
	{
		httpClient.close();
	}

	/** A call's result, printed field by field */
	private static class Result
	{
		private final String title;
		private final JSONObject result;

		Result(String title, JSONObject result)
		{
			this.title = title;
			this.result = result;
		}

		/**
		 * Prints the title, then one indented key = value line per field; a nested object prints
		 * as its JSON text.
		 */
		public void print()
		{
			System.out.println(title);
			// Copying the keys into a TreeSet sorts them alphabetically, since a JSONObject keeps
			// no stable key order.
			for (String key : new TreeSet<>(result.keySet())) {
				System.out.println("  " + key + " = " + result.get(key));
			}
		}
	}

	/**
	 * Each subclass only fixes the title printed above the fields.
	 */
	public static class SimStatus extends Result
	{
		public SimStatus(JSONObject result) { super("SIM status", result); }
	}

	public static class SystemInfo extends Result
	{
		public SystemInfo(JSONObject result) { super("System info", result); }
	}

	public static class NetworkInfo extends Result
	{
		public NetworkInfo(JSONObject result) { super("Network info", result); }
	}

	public static class ConnectionState extends Result
	{
		public ConnectionState(JSONObject result) { super("Connection state", result); }
	}

	public static class UsageRecord extends Result
	{
		public UsageRecord(JSONObject result) { super("Usage record", result); }
	}
}
