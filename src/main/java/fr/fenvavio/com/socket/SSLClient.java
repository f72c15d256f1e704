/*
 * Opens a client TLS socket and puts UTF-8 reader and writer fields on it for the read and write
 * calls the testers use. Three connect overloads fill in defaults and delegate to the
 * eight-argument one. That one builds an SSLContext either from a JKS key store or, when any key
 * store argument is null, with a trust manager that rejects no server certificate and no client
 * key. It then limits enabled protocols, connects with a fixed three-second connect timeout,
 * applies the caller's timeout as the read timeout and creates the buffers. setTimeOut and
 * startHandshake act on the socket left by connect, so they need a prior connect.
 */
package fr.fenvavio.com.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLClient extends MySocket {
	private final static Logger _log = LoggerFactory.getLogger(SSLClient.class);

	/**
	 * Only names the context passed to SSLContext.getInstance; which protocols the socket may
	 * negotiate is set separately from _supportedProtocol.
	 */
	final static String _protocol = "TLSv1.2";
	/**
	 * Algorithm used for both the key manager and trust manager factories.
	 */
	final static String _algo = "sunx509";
	final static String _keyStore = "JKS"; // Java Key Store
	/**
	 * Allow-list intersected in connect with the protocols the socket supports.
	 */
	final static List<String> _supportedProtocol = Arrays.asList("TLSv1.2","TLSv1.2","TLSv1.3");
		
	/**
	 * Null key store values select the branch with no client key and the accept-all trust manager;
	 * buffers are created.
	 */
	public boolean connect(String ipAddress, int port, int timeout) throws KeyStoreException, NoSuchAlgorithmException,
	CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException 
	{
		return connect(null, null, null, ipAddress, port, timeout, false, true);
	}
	
	/**
	 * Uses the given key store for both key and trust managers and creates buffers.
	 */
	public boolean connect(String keystorePath, String keystorePass, String keyPass, String ipAddress,
			int port, int timeout) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		return connect(keystorePath, keystorePass, keyPass, ipAddress, port, timeout, true, true);
	}
	
	public boolean connect(String keystorePath, String keystorePass, String keyPass, String ipAddress,
			int port, int timeout, boolean useTrustManager) throws KeyStoreException, NoSuchAlgorithmException,
	CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		return connect(keystorePath, keystorePass, keyPass, ipAddress, port, timeout, useTrustManager, true);

	}

	/**
	 * Returns true only when the socket ends up connected; a refused or timed-out connection
	 * surfaces as an exception from the socket connect call, not as false.
	 */
	public boolean connect(String keystorePath, String keystorePass, String keyPass, String ipAddress,
			int port, int timeout, boolean useTrustManager, boolean createBuffers)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException, KeyManagementException
	{

		boolean retour = false;
		SSLSocketFactory sslsocketfactory = null;

		TrustManager[] trustManagerArray = null;
		
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(_algo);

		SSLContext sslContext = SSLContext.getInstance(_protocol);// "TLSv1.2"

		// If any of the three key store values is null, no key store is loaded, so useTrustManager
		// is not consulted; for example connect(null, null, null, host, 443, 30000, true) still
		// accepts any server certificate.
		if (keystorePath == null || keystorePass == null || keyPass == null) {

			trustManagerArray = getAllTrustingTrustManager();
			sslContext.init(null, trustManagerArray, new SecureRandom());

		} else {

			KeyStore keyStore = KeyStore.getInstance(_keyStore);// "JKS"
			// The path is tried first as a file on disk, then as a classpath resource relative to
			// this class; if neither exists only an error is logged and execution continues with
			// the unloaded key store.
			if (new File(keystorePath).exists()) {
				keyStore.load(new FileInputStream(keystorePath),
						keystorePass.toCharArray());
			} else
				if (getClass().getResourceAsStream(keystorePath) != null) {
					keyStore.load(getClass().getResourceAsStream(keystorePath),
							keystorePass.toCharArray());
				} else {
					_log.error("Keystore not found !");
				}
			

			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(_algo);
			// keyPass unlocks the private key entries, while keystorePass above only opens the
			// store.
			keyManagerFactory.init(keyStore, keyPass.toCharArray());
						
			// The trust manager factory is initialised from the same store even when
			// useTrustManager is false; its managers are then simply not used.
			tmf.init(keyStore);

			if(useTrustManager) {
				trustManagerArray = tmf.getTrustManagers();
			}
			else {
				trustManagerArray = getAllTrustingTrustManager();
			}

			sslContext.init(keyManagerFactory.getKeyManagers(),trustManagerArray, new SecureRandom());
		}

		
		sslsocketfactory = sslContext.getSocketFactory();

		// The socket is created unconnected so that protocols and the listener can be set before
		// any connection is made.
		_socket = sslsocketfactory.createSocket();
		
		if (_socket != null) {

			// keep only the supported protocols that are in the allowed list
			List<String> sp2 = new ArrayList<String>();
			// Keeps the socket's supported protocols in their own order when they appear in the
			// allow-list; for example a socket supporting TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 ends
			// with TLSv1.2 and TLSv1.3 enabled.
			for (String sp : ((SSLSocket) _socket).getSupportedProtocols()) {
				if (_supportedProtocol.contains(sp)) {
					sp2.add(sp);
				}
			}
			
			String[] itemsArray = new String[sp2.size()];
			itemsArray = sp2.toArray(itemsArray);
			((SSLSocket) _socket).setEnabledProtocols(itemsArray);
			
			((SSLSocket) _socket).addHandshakeCompletedListener(new MyHandshakeListener());

			// When IPAddress.validateIPv4 accepts the string, its bytes are wrapped with an empty
			// host name so no name lookup happens; otherwise InetSocketAddress resolves the name.
			// The connect timeout is fixed at 3 * 1000 = 3000 ms whatever the timeout argument.
			if (IPAddress.validateIPv4(ipAddress))
				_socket.connect(
						new InetSocketAddress(
								InetAddress.getByAddress("",
										IPAddress.asBytes(ipAddress)), port),
						3 * 1000);
			else
				_socket.connect(new InetSocketAddress(ipAddress, port),
						3 * 1000);

			if (_socket.isConnected()) {
				// The caller's timeout becomes the read timeout only here, after connecting, so it
				// also bounds the handshake on first I/O.
				_socket.setSoTimeout(timeout);

				// With createBuffers false the socket is connected but the stream and buffer
				// fields keep whatever they held before.
				if (createBuffers) {
					m_inputstream = _socket.getInputStream();
					m_outputstream = _socket.getOutputStream();

					InputStreamReader inputstreamreader = new InputStreamReader(
							m_inputstream, "UTF-8");
					OutputStreamWriter outputstreamwriter = new OutputStreamWriter(
							m_outputstream, "UTF-8");

					m_bufferedreader = new BufferedReader(inputstreamreader);
					m_bufferedwriter = new BufferedWriter(outputstreamwriter);
				}

				retour = true;
			}
		}

		return retour;
	}

	/**
	 * Builds one X509TrustManager whose check methods return without throwing, so no certificate
	 * chain is rejected; the extra boolean methods just return true, and getAcceptedIssuers
	 * returns null here.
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
				return null;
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
	 * Registered on every socket in connect; its callback is empty, so a completed handshake
	 * triggers no action.
	 */
	class MyHandshakeListener implements HandshakeCompletedListener {
		public void handshakeCompleted(HandshakeCompletedEvent event) {
		}
	}

	/**
	 * Changes the read timeout of the socket set by connect; a SocketException is logged, not
	 * thrown.
	 */
	public void setTimeOut(int timeout) {
		try {
			_socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			_log.error("Network", e);
		}
	}
	
	/**
	 * Forces the TLS handshake now instead of on the first read or write; handshake failures are
	 * thrown as IOException.
	 */
	public void startHandshake() throws IOException {
		((SSLSocket)_socket).startHandshake();
	}
}
