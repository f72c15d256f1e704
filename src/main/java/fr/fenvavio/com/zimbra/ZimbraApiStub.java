/*
 * Fetches a user's calendar over HTTP, feeds it into an AgendaModel, and can change an appointment
 * through SOAP calls. The constructor stores the connection settings and then calls updateModel,
 * which runs importCalendarData and passes the reformatted XML to the model's setTasks.
 * importCalendarData and authenticateAndModifyAppointmentText both start by calling authenticate,
 * which posts an AuthRequest envelope and reads a token from the reply. The token then goes either
 * into the URL of the calendar GET or into the SOAP header of a ModifyAppointmentRequest. Each
 * call builds its own HTTP client and credentials, and no token is kept between calls.
 */
package fr.fenvavio.com.zimbra;

import fr.fenvavio.com.zimbra.model.AgendaModel;
import fr.fenvavio.common.Xml2Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.jdom2.JDOMException;

public class ZimbraApiStub {
	private String baseUrl;
	private String calendarName;
	private String userName;
	private String userPassword;

	private String startTime;
	private String endTime;

	/**
	 * The model is created once and kept; each later refresh updates its task map in place rather
	 * than replacing the object.
	 */
	private AgendaModel model;

	/**
	 * startTime and endTime are passed to the model as its days-in-past and days-in-future values,
	 * and the model sends them verbatim as the start and end query parameters.
	 */
	public ZimbraApiStub(String baseUrl, String calendarName, String userName, String userPassword, String startTime, String endTime)
	throws IOException, JDOMException {
		// The model is built before the fields are set, but updateModel runs last, after every
		// field it reads has been assigned.
		this.model = new AgendaModel(calendarName,startTime,endTime);

		this.baseUrl = baseUrl;
		this.calendarName = calendarName;
		this.setStartTime(startTime);
		this.setEndTime(endTime);
		this.setUserName(userName);
		this.setUserPassword(userPassword);

		//Récupération initial des données Zimbra
		this.updateModel();
	}

	/**
	 * The fetched text is parsed and written back out through Xml2Utils before setTasks parses it
	 * again, so malformed server output fails here with JDOMException.
	 */
	public void updateModel() throws IOException, JDOMException {
		String data = importCalendarData();

		data = Xml2Utils.toString(Xml2Utils.getRootElement(data));
		model.setTasks(data);
	}

	public AgendaModel getModel() {
		return model;
	}

	/**
	 * Returns the raw calendar response wrapped in a calendar root element whose id is
	 * "user:calendar"; AgendaModel.setTasks stores that id as agendaId and looks for an items
	 * child inside it.
	 */
	public String importCalendarData() throws IOException {
		// desactivation des logs http
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.client.protocol.ResponseProcessCookies", "fatal");
		// If authenticate throws, the error is printed and the token stays empty, so the GET still
		// goes out with an empty zauthtoken parameter.
		String token = "";
		try {
			token = authenticate();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SOAPException e1) {
			e1.printStackTrace();
		}

		// A slash is inserted only when baseUrl lacks a trailing one. The start and end values
		// come from the model, not from this class's startTime and endTime fields, so the setters
		// below do not change the fetched range.
		String httpsURL = this.baseUrl + (this.baseUrl.endsWith("/") ? "" : "/") + "home/" + this.userName + "/" + calendarName + ".xml?auth=qp&zauthtoken=" + token + "&start="
				+ model.getNumberOfDaysInPast() + "&end=" + model.getNumberOfDaysInFuture();

		StringBuilder sb = new StringBuilder();

		HttpHost target = new HttpHost("zimbra.free.fr", 443,  "https");
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(userName, userPassword));

		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(target, basicAuth);

		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);

		CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultCredentialsProvider(credsProvider).build();

		// The XML declaration and opening tag are written before the request, so even an
		// entity-less response yields a well-formed but empty calendar element.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<calendar id=\""+this.userName+":"+this.calendarName+"\">");
		try {
			HttpGet httpget = new HttpGet(httpsURL);
			CloseableHttpResponse response = httpclient.execute(httpget, context);
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					sb.append(EntityUtils.toString(entity, "UTF-8"));
				}
				// Consuming the entity releases the connection once its content has been read; the
				// finally blocks then close the response and the client even when execution or
				// reading throws.
				EntityUtils.consume(entity);
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
		sb.append("</calendar>");

		return sb.toString();
	}

	/**
	 * Builds a SOAP envelope with ns1 bound to urn:zimbraAccount and ns2 to urn:zimbra. The header
	 * holds an empty context element and the body holds AuthRequest with an account element
	 * (by="name") and a password element.
	 */
	private String authenticate() throws IOException, SOAPException {
		MessageFactory messagefactory = MessageFactory.newInstance();
		SOAPMessage message = messagefactory.createMessage();
		SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
		envelop.addNamespaceDeclaration("ns1", "urn:zimbraAccount");
		envelop.addNamespaceDeclaration("ns2", "urn:zimbra");
		QName header_context = envelop.createQName("context", "ns2");
		QName auth_request = envelop.createQName("AuthRequest", "ns1");
		Name account = envelop.createName("account");
		Name passwordNode = envelop.createName("password");

		SOAPHeader header = message.getSOAPHeader();
		SOAPBody body = message.getSOAPBody();
		header.addHeaderElement(header_context);
		SOAPBodyElement auth_body = body.addBodyElement(auth_request);
		auth_body.addChildElement(account).addAttribute(envelop.createName("by"), "name").addTextNode(this.userName);
		auth_body.addChildElement(passwordNode).addTextNode(this.userPassword);

		HttpPost post = new HttpPost(this.baseUrl + "/service/soap/AuthRequest");
		// The envelope is serialised through convert(SOAPMessage) and sent as the POST body.
		StringEntity entity = new StringEntity(convert(message));
		post.setEntity(entity);

		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(userName, userPassword));

		CloseableHttpClient httpclient = null;
		// An SSL context is built with SSLContextBuilder defaults; if building it throws, the
		// client falls back to HttpClients defaults without a custom socket factory.
		SSLContextBuilder builder = new SSLContextBuilder();
		try {
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
			httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setSSLSocketFactory(sslsf).build();
		} catch (Exception e) {
			e.printStackTrace();
			httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
		}

		CloseableHttpResponse response = httpclient.execute(post);
		String stringResponse = "";
		try {
			stringResponse = EntityUtils.toString(response.getEntity());
		} finally {
			response.close();
		}
		SOAPMessage content = convert(stringResponse);
		// The token is read by position: the text of the first child of the body's first child. A
		// reply that puts another node first returns that node's text, and a body with no children
		// throws NullPointerException.
		return content.getSOAPBody().getFirstChild().getFirstChild().getTextContent();
	}

	/**
	 * Parses a reply string into a SOAPMessage by encoding it as UTF-8 and handing the bytes to a
	 * fresh MessageFactory with empty MIME headers.
	 */
	private SOAPMessage convert(String xml) throws SOAPException, IOException {
		MessageFactory factory = MessageFactory.newInstance();
		return factory.createMessage(new MimeHeaders(),
				new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
	}

	private String convert(SOAPMessage message) throws SOAPException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		message.writeTo(baos);
		// ByteArrayOutputStream.toString() decodes with the platform default charset, unlike the
		// UTF-8 encoding used in convert(String).
		return baos.toString();
	}

	/**
	 * Builds ModifyAppointmentRequest with the token in header context/authToken and id set to
	 * apptId. The body nests m/inv/comp with name=apptObject, s and e carrying the dates in their
	 * d attributes, and m/mp/content holding the description. It returns the raw response text,
	 * which the only caller ignores.
	 */
	private String modifyAppointmentText(String authTokenValue, String apptId, String startDate, String endDate,
			String apptObject, String apptDescription) throws UnsupportedEncodingException, IOException, SOAPException {
		MessageFactory messagefactory = MessageFactory.newInstance();
		SOAPMessage message = messagefactory.createMessage();
		SOAPEnvelope envelop = message.getSOAPPart().getEnvelope();
		envelop.addNamespaceDeclaration("ns1", "urn:zimbraMail");
		envelop.addNamespaceDeclaration("ns2", "urn:zimbra");

		SOAPHeader header = message.getSOAPHeader();
		SOAPBody body = message.getSOAPBody();

		QName header_context = envelop.createQName("context", "ns2");
		Name authToken = envelop.createName("authToken");

		QName modify_appt_request = envelop.createQName("ModifyAppointmentRequest", "ns1");
		Name id = envelop.createName("id");
		Name m = envelop.createName("m");
		Name inv = envelop.createName("inv");
		Name comp= envelop.createName("comp");
		Name name= envelop.createName("name");
		Name start= envelop.createName("s");
		Name end = envelop.createName("e");
		Name mp = envelop.createName("mp");
		Name content = envelop.createName("content");

		header.addHeaderElement(header_context).addChildElement(authToken).addTextNode(authTokenValue);
		SOAPBodyElement modify_appt_body = body.addBodyElement(modify_appt_request);
		modify_appt_body.addAttribute(id, apptId);
		SOAPElement mElement = modify_appt_body.addChildElement(m);
		SOAPElement invElement = mElement.addChildElement(inv);
		SOAPElement compElement = invElement.addChildElement(comp);
		compElement.addAttribute(name, apptObject);
		compElement.addChildElement(start).addAttribute(envelop.createName("d"), startDate);
		compElement.addChildElement(end).addAttribute(envelop.createName("d"), endDate);
		mElement.addChildElement(mp).addChildElement(content).addTextNode(apptDescription);

		HttpPost post = new HttpPost(this.baseUrl + "/service/soap/ModifyAppointmentRequest");
		StringEntity entity = new StringEntity(convert(message));
		post.setEntity(entity);

		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(userName, userPassword));

		CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
		CloseableHttpResponse response = httpclient.execute(post);
		String stringResponse = "";
		try {
			stringResponse = EntityUtils.toString(response.getEntity());
		} finally {
			response.close();
		}

		return stringResponse;
	}

	/**
	 * Exceptions from authenticate propagate here, unlike in importCalendarData. With a null or
	 * empty token the modification is skipped, but the model is still refreshed, which
	 * authenticates a second time inside importCalendarData.
	 */
	public void authenticateAndModifyAppointmentText(
			String apptId, String startTime, String endTime, String apptObject, String apptDescription)
	throws IOException, JDOMException, SOAPException {
		String authToken = authenticate();
		if (authToken != null && !authToken.isEmpty()) {
			modifyAppointmentText(authToken, apptId, startTime, endTime, apptObject, apptDescription);
		}

		//Mise à jour du modèle.
		this.updateModel();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
