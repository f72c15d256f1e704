/*
 * Wraps an already accepted socket for use through the inherited MySocket fields: it sets the read
 * timeout, opens a UTF-8 reader and writer and logs the enabled cipher suites and protocols. Both
 * getters cast the socket to SSLSocket, so a socket from an SSL server socket is required.
 */
package fr.fenvavio.com.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLServerClient extends MySocket {
	
	private final static Logger log = LoggerFactory.getLogger(SSLServerClient.class);

	public SSLServerClient(Socket socket, int timeout) throws IOException {
		// A null socket fails at once instead of later on first use.
		if (socket == null)
			throw new NullPointerException();

		_socket = socket;
		_socket.setSoTimeout(timeout);

		m_inputstream = _socket.getInputStream();
		m_outputstream = _socket.getOutputStream();

		InputStreamReader inputstreamreader = new InputStreamReader(
				m_inputstream, "UTF-8");
		OutputStreamWriter outputstreamwriter = new OutputStreamWriter(
				m_outputstream, "UTF-8");

		m_bufferedreader = new BufferedReader(inputstreamreader);
		m_bufferedwriter = new BufferedWriter(outputstreamwriter);
		
		log.debug(getEnabledCipherSuites());
		log.debug(getEnabledProtocols());
	}
	
	/**
	 * Appends " - " after every entry, the last included; for example suites A and B give "A - B -
	 * ", and an empty list gives an empty string.
	 */
	public String getEnabledCipherSuites() {
		StringBuilder retour = new StringBuilder();
		String[] list = (((SSLSocket)_socket)).getEnabledCipherSuites();
		for(int i=0;i<list.length;i++) {
			retour.append(list[i]).append(" - ");
		}
		return retour.toString();
	}
	
	/**
	 * Same joining as the cipher suites; TLSv1.2 and TLSv1.3 give "TLSv1.2 - TLSv1.3 - ".
	 */
	public String getEnabledProtocols() {
		StringBuilder retour = new StringBuilder();
		String[] list = (((SSLSocket)_socket)).getEnabledProtocols();
		for(int i=0;i<list.length;i++) {
			retour.append(list[i]).append(" - ");
		}
		return retour.toString();
	}
}
