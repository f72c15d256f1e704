/*
 * Plain TCP counterpart of SSLClient. connect creates an unconnected socket from the default
 * factory, connects with a fixed 3000 ms timeout, then sets the caller's timeout as the read
 * timeout. It then opens a UTF-8 reader and writer on the inherited fields.
 */
package fr.fenvavio.com.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.SocketException;

import javax.net.SocketFactory;

public class SocketClient extends MySocket {	
	
	public boolean connect(String ipAddress, int port, int timeout) throws IOException
	{
		boolean retour = false;
		
		_socket = SocketFactory.getDefault().createSocket();
		
		if(_socket!=null) {
			
			// InetSocketAddress resolves host names; a connection not made within 3 * 1000 ms
			// throws rather than returning false.
			_socket.connect(new InetSocketAddress(ipAddress, port),3*1000);
			
			if(_socket.isConnected()) {
				_socket.setSoTimeout(timeout);
				m_inputstream = _socket.getInputStream();
				m_outputstream = _socket.getOutputStream();
				
				InputStreamReader inputstreamreader = new InputStreamReader(m_inputstream, "UTF-8");
				OutputStreamWriter outputstreamwriter = new OutputStreamWriter(m_outputstream, "UTF-8");
				
				m_bufferedreader = new BufferedReader(inputstreamreader);
				m_bufferedwriter = new BufferedWriter(outputstreamwriter);
				
				retour = true;
			}
		}
		
		return retour;
	}
	
	/**
	 * Changes the read timeout of the current socket; a SocketException is printed, not thrown.
	 */
	public void setTimeOut(int timeout) {
		try {
			_socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
}
