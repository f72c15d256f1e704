/*
 * Listens for TLS connections on a port and hands each accepted socket to listeners, wrapped as an
 * SSLServerClient. The constructor builds an SSLContext from a JKS key store found as a file or a
 * classpath resource. It then creates the server socket and sets client authentication, cipher
 * suites, protocols and, when not blocking, an accept timeout. run is the thread body: it accepts
 * until the socket is closed and fires an "accept" property change with the new client as the new
 * value. Callers may instead call accept or acceptSocket directly, and close ends the loop by
 * closing the server socket.
 */
package fr.fenvavio.com.socket;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLServer extends Thread {

	private final static Logger _log = LoggerFactory.getLogger(SSLServer.class);

	private final SSLServerSocket _socket;
	/**
	 * Given to each accepted client as its read timeout, and used as the accept timeout when not
	 * blocking.
	 */
	private int _timeout;

	final static String _algo = "sunx509";
	final static String _keyStore = "JKS"; // Java Key Store
	final static String _protocol = "TLSv1.2";
		
	final static String[] _supportedProtocol = new String[]{"TLSv1.2","TLSv1.3"};
	/**
	 * If the JVM rejects any listed suite, the setter throws and the socket keeps its default
	 * suites.
	 */
	final static String[] _supportedCipher = new String[]{
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_AES_128_GCM_SHA256"};

	/**
	 * Carries accepted clients to listeners; the old value passed is null, so an event is fired on
	 * every accept.
	 */
	private PropertyChangeSupport accept = new PropertyChangeSupport( this );
			
	public void addAcceptListener(PropertyChangeListener listener) {
		accept.addPropertyChangeListener(listener);
	}

	public void removeAcceptListener(PropertyChangeListener listener) {
		accept.removePropertyChangeListener(listener);
	}
	
	/**
	 * Defaults to trust managers from the key store and no required client authentication.
	 */
	public SSLServer(int port, int timeout, String keystorePath,
			String keystorePass, String keyPass, boolean block) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, UnrecoverableKeyException,
			KeyManagementException {
		this(port, timeout, keystorePath,
				keystorePass,keyPass,block,true, false);
	}

	/**
	 * Lets the caller choose the accept-all trust manager; client authentication is still not
	 * required.
	 */
	public SSLServer(int port, int timeout, String keystorePath,
			String keystorePass, String keyPass, boolean block,
			boolean useTrustManager) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, UnrecoverableKeyException,
			KeyManagementException {
		this(port, timeout, keystorePath,
				keystorePass,keyPass,block,useTrustManager, false);
	}

	/**
	 * block true makes accept wait indefinitely; false makes it give up after timeout
	 * milliseconds. A key store that cannot be found or loaded throws from here.
	 */
	public SSLServer(int port, int timeout, String keystorePath,
			String keystorePass, String keyPass, boolean block,
			boolean useTrustManager,boolean needClientAuth) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, UnrecoverableKeyException,
			KeyManagementException {
		this._timeout = timeout;

		SSLServerSocketFactory sslServerSocketFactory = setSSLServerSocketFactory(keystorePath, keystorePass, keyPass, useTrustManager);

		_socket = (SSLServerSocket) (sslServerSocketFactory.createServerSocket(port));

		// When client auth is needed, a handshake fails for a client whose certificate the chosen
		// trust managers reject.
		if(needClientAuth) {
			_socket.setNeedClientAuth(true);
		}else {
			_socket.setNeedClientAuth(false);
		}
		
			// The IllegalArgumentException is only logged, so construction goes on with the
			// socket's default suites rather than failing.
			try {
				_socket.setEnabledCipherSuites(_supportedCipher);
			}
			catch(IllegalArgumentException e) {
				_log.error("Please update Java local_policy for Cipher 256");
				_log.info("-> http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
			}

		// Only TLSv1.2 and TLSv1.3 may be negotiated; an IllegalArgumentException from this call
		// is not caught and leaves the constructor.
		_socket.setEnabledProtocols(_supportedProtocol);

		// With block false, accept throws SocketTimeoutException after _timeout ms with no client;
		// for example a timeout of 5000 makes run log a timeout about every five seconds while
		// idle.
		if (!block) {
			_socket.setSoTimeout(_timeout);
		}	
		
		_log.debug("Security {}", "Configuration du socket SSL ... OK");
	}

	/**
	 * Prefers a file on disk, then falls back to a classpath resource relative to this class,
	 * which yields null when absent.
	 */
	private InputStream getKeystore(String keystorePath) throws FileNotFoundException {
		if (new File(keystorePath).exists()) {
			return new FileInputStream(keystorePath);
		} 
		return getClass().getResourceAsStream(keystorePath);
	}
	
	/**
	 * Loads the key store, builds key managers from it with keyPass, picks trust managers and
	 * initialises a TLSv1.2 context; the null SecureRandom lets the provider choose its default
	 * source.
	 */
	private SSLServerSocketFactory setSSLServerSocketFactory(
			String keystorePath, String keystorePass, String keyPass, boolean useTrustManager)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException, KeyManagementException {
		
		KeyStore keyStore = KeyStore.getInstance(_keyStore); // JKS : Java KeyStore

		InputStream is = getKeystore(keystorePath);
		
		// Failing here gives a clear KeyStoreException; KeyStore.load with a null stream would
		// instead create an empty store.
		if(is == null) {
			_log.error("Keystore not found {} !", keystorePath);
			throw new KeyStoreException("Keystore not found");
		}
		
		// Closing in finally releases the stream even when the password is wrong or the data is
		// malformed.
		try {
			keyStore.load(is, keystorePass
					.toCharArray());
		} finally {
			is.close();
		}

		_log.debug("Security {}", "Récupération du keystore ... OK");
		
		KeyManagerFactory keyManagerFactory = KeyManagerFactory
				.getInstance(_algo);

		keyManagerFactory.init(keyStore, keyPass.toCharArray());

		_log.info("Security {}", "Initialisation du KeyManager ... OK");
		
		TrustManager[] trustManagerArray = null;
		
		// On the server these trust managers only judge client certificates; with useTrustManager
		// false and client auth required, any client certificate is accepted.
		if(useTrustManager) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(_algo);
			trustManagerFactory.init(keyStore);
			trustManagerArray = trustManagerFactory.getTrustManagers();
		}else {			
			trustManagerArray = getAllTrustingTrustManager();
		}
		
		_log.debug("Security {}", "Initialisation du TrustManager ... OK");
		
		SSLContext sslContext = SSLContext.getInstance(_protocol);

		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerArray, null);

		_log.info("Security {}", "Initialisation du context SSL ... OK");

		return sslContext.getServerSocketFactory();
	}
	
	/**
	 * The same accept-everything trust manager as in SSLClient, except that getAcceptedIssuers
	 * returns an empty array rather than null.
	 */
	private static TrustManager[] getAllTrustingTrustManager() {
		return new TrustManager[] { new X509TrustManager() {
			public boolean checkClientTrusted(X509Certificate cert[]) {
				return true;
			}

			public boolean isServerTrusted(X509Certificate cert[]) {
				return true;
			}

			public boolean isClientTrusted(X509Certificate cert[]) {
				return true;
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				
			}
		} };
	}

	/**
	 * Updates both the value given to clients accepted later and the accept timeout, so it also
	 * makes a blocking server start timing out.
	 */
	public void setTimeout(int timeoutMilli) throws SocketException
	{
		_timeout = timeoutMilli;
		_socket.setSoTimeout(timeoutMilli);
	}	

	public void run() {	
		// The loop stops only after close; each timeout or I/O error is logged and accepting
		// starts again. After close, the pending accept throws, that exception is logged, then
		// isClosed ends the loop.
		while(!isClosed()) {
			try {
				accept.firePropertyChange("accept",null, accept());
				
			} catch (SocketTimeoutException e) {
				_log.error("Socket",e);
			} catch (IOException e) {
				_log.error("Socket",e);
			}
		}
	}

	
	/**
	 * Returns the raw accepted socket without the timeout and UTF-8 streams that accept adds.
	 */
	public Socket acceptSocket() throws SocketTimeoutException, IOException {
		return _socket.accept();
	}
	
	/**
	 * Wraps the accepted socket in SSLServerClient, which applies _timeout and opens UTF-8
	 * streams; the handshake is not started here.
	 */
	public SSLServerClient accept() throws SocketTimeoutException, IOException {
		
		Socket sock = _socket.accept();
		
		if (sock != null) {
			_log.debug("New client");
			return new SSLServerClient(sock, _timeout);
		}

		_log.error("Accept() return null");
		
		return null;

	}

	public void close() throws IOException {

		if (_socket != null) {
			_socket.close();
		}

	}

	public boolean isClosed() {

		return _socket.isClosed();

	}
}
