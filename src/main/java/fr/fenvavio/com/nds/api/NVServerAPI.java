/*
 * Opens a TLS client connection when constructed, then runs as its own thread, reading server
 * messages and turning them into property change events. The constructor stores the credentials,
 * connects through SSLClient and starts the thread. run() first does a text handshake, then reads
 * serialized NDSMessage objects until one is null, passing each to manageRequest. Heartbeats are
 * echoed back, and client or collector status events are fired to listeners added through
 * addStatusChangeListener. Whenever the loop ends, and on finalization, endSession closes and
 * drops the socket.
 */
package fr.fenvavio.com.nds.api;

import fr.fenvavio.com.nds.api.exceptions.AuthenticationException;
import fr.fenvavio.com.nds.messages.ClientStatusEvent;
import fr.fenvavio.com.nds.messages.CollectorStatusEvent;
import fr.fenvavio.com.nds.messages.NDSMessage;
import fr.fenvavio.com.protocols.NHDSv2Protocol;
import fr.fenvavio.com.socket.SSLClient;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class NVServerAPI extends Thread {
	private static final Logger 	_log 		= LoggerFactory.getLogger(NVServerAPI.class);
	
	private SSLClient 				_socket;
	/**
	 * Login and password default to empty strings; the constructor replaces them only with
	 * non-null arguments.
	 */
	private String 					_login 			= "";
	private String 					_password		= "";
	
	public NVServerAPI(String cert, String keystorePass, String keyPass, String hostname, int port, String login, String password) throws CertificateException, IOException, AuthenticationException  {
		this.setName("NVServerAPI");
		
		if(login != null) this._login = login;
		if(password != null) this._password = password;
		
		// The connection is made before start() so that run() finds a socket in place; if
		// connecting throws, the exception leaves the constructor and the thread is never started.
		connect(cert, keystorePass, keyPass, hostname, port);
		this.start();
	}
	
	/**
	 * Closes the socket if there is one and clears the field, so a later call only sets null
	 * again; the return value is always false.
	 */
	private boolean endSession() {
		if(_socket != null) _socket.close();
		_socket = null;
		return false;
	}
	
	/**
	 * Closes the connection when the instance is collected; super.finalize() runs even if
	 * endSession throws.
	 */
	@Override
	protected void finalize () throws Throwable {
		try {
			
			endSession();
			
		} finally  {
			super.finalize();
		}
	}
	
	/**
	 * Builds a connection from the system properties nds.cert, nds.keystorepass, nds.keypass,
	 * nds.host and nds.port, with the given defaults, then join() keeps the process alive until
	 * run() returns.
	 */
	public static void main(String[] args) {
		try {
			NVServerAPI server = new NVServerAPI(System.getProperty("nds.cert", "cert.p12"), System.getProperty("nds.keystorepass", "KEYSTORE_PASSWORD"),
					System.getProperty("nds.keypass", "KEY_PASSWORD"), System.getProperty("nds.host", "203.0.113.10"),
					Integer.parseInt(System.getProperty("nds.port", "443")), "operator", "");
			server.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		try {
			String pdu;
	        // The first exchange is a plain PDU; only when its TYPE is IDENT is the identification
	        // response written and compression then enabled, otherwise nothing is sent and
	        // compression is left as it was.
	        pdu  = _socket.read();
	        String type = NHDSv2Protocol.getValueOf(pdu, "TYPE");
	        if(type.equals("IDENT")){
	        	 _socket.write(NHDSv2Protocol.makePduIndentificationResponse(40));
	             _socket.enableCompression(true);
	        }

			// After the handshake every frame is read as a serialized NDSMessage, and a null frame
			// ends the loop.
			NDSMessage trame =  (NDSMessage) _socket.readObject();
			
	        while(trame != null){
	        	_log.debug("Data - {}", trame);
	        	
	            if(trame != null && trame instanceof NDSMessage) {
	                this.manageRequest(trame);
	               
	            }
	            
			    trame = (NDSMessage) _socket.readObject();
	        }
		} catch (IOException e) {
			_log.error("Network", e);
		} catch (AuthenticationException e) {
			_log.error("Authentication", e);
		} catch (ClassNotFoundException e) {
			_log.error("ClassNotFoundException", e);
		} finally {	
			// Runs on a null frame and on any exception, so the socket is closed however reading
			// stops.
			endSession();
		}
	}
	
	/**
	 * Replaces any earlier socket reference with a new SSLClient and connects with a 30000
	 * timeout; a false result becomes an IOException, and key store, key and algorithm errors are
	 * all rethrown as CertificateException.
	 */
	private void connect(String certificate, String keystorepass, String keypass, String hostname, int port) throws IOException, CertificateException {		
		if(_socket != null) { _socket = null; }
		_socket = new SSLClient();
		try {
			if(!_socket.connect(certificate, keystorepass, keypass, hostname, port, 30000 )) throw new IOException("Socket return false");
		} catch (UnrecoverableKeyException e) {
			throw new CertificateException(e);
		} catch (KeyManagementException e) {
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			throw new CertificateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		} catch (CertificateException e) {
			throw new CertificateException(e);
		} catch (FileNotFoundException e) {
			throw new CertificateException(e);
		}
	}
	
	private void manageRequest(NDSMessage trame) throws IOException, AuthenticationException {
        NDSMessage.NDSMessageType type = trame.getType();
        switch(type) {
        // The heartbeat frame is written back unchanged as the reply.
        case HEARTBEAT:
        	// Renvoi du heartbeat
        	_socket.write(trame);
        	break;
        case ClientStatusEvent:
        	ClientStatusEvent response = (ClientStatusEvent) trame;
        	// The old value is null, so PropertyChangeSupport fires on every event, even when the
        	// status equals the previous one.
        	_statusChangeSupport.firePropertyChange("clientsStatusUpdate", null, response.getClientsStatus());
        	
        	break;
        case CollectorStatusEvent:
        	CollectorStatusEvent collectorStatus = (CollectorStatusEvent) trame;
        	_statusChangeSupport.firePropertyChange("collectorsStatusUpdate", null, collectorStatus.getCollectorsStatus());
        	break;
        default:
        	break;
        }
	}
	
	/**
	 * Listeners are called on this reader thread, inside the read loop, so a slow listener delays
	 * reading of the next frame.
	 */
	private PropertyChangeSupport _statusChangeSupport = new PropertyChangeSupport(this);
	public void addStatusChangeListener(PropertyChangeListener listener) {
		_statusChangeSupport.addPropertyChangeListener(listener);
	}
		
	public void removeStatusChangeListener(PropertyChangeListener listener) {
		_statusChangeSupport.removePropertyChangeListener(listener);
	}

}
