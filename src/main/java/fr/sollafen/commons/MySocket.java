/*
 * Base for a TCP connection whose subclasses set _socket and the four stream fields, which every
 * method here reads or writes through. Text travels either as UTF-8 lines through the buffered
 * reader and writer, or, when compression is on, as one zlib stream per message over the raw
 * streams. Both peers must use the same mode, since read and write(String) choose their path from
 * the same _compressionEnabled flag. Files travel as one deflated stream each (sendFile to
 * receiveFile), and objects as Java serialization filtered by class on reading. lock and unlock
 * give callers an explicit mutex with a 15-second wait, in addition to the per-call
 * synchronization of read and write(String).
 */
package fr.sollafen.commons;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MySocket {
	private static final Logger _log = LoggerFactory.getLogger(MySocket.class);
	// Classes acceptées à la lecture d'un objet : celles du projet et de java.base
	private static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter("fr.sollafen.**;java.base/*;!*");

	// Socket
	protected Socket _socket;
	// Flux
	protected BufferedReader m_bufferedreader;
	protected BufferedWriter m_bufferedwriter;

	// Flux
	protected InputStream m_inputstream;
	protected OutputStream m_outputstream;

	/**
	 * When true, writePlainText ends a message with a line separator unless it already ends with
	 * "\n", so the peer's readLine returns one message per call.
	 */
	public boolean _checkNewLine = true;
	/**
	 * Name of the last thread that took the lock; it is used only in the timeout message.
	 */
	private String _actualLockThreadName = "";

	/**
	 * Selects the path for both read() and write(String), so changing it affects both directions
	 * at once.
	 */
	private boolean _compressionEnabled = false;

	/**
	 * Closes the socket when the object is garbage-collected, in case close was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			this.close();
		} finally {
			super.finalize();
		}
	}

	public void enableCompression(boolean compress) {
		_compressionEnabled = compress;
	}

	/**
	 * Reentrant, so a thread that already holds it can lock again, and it must call unlock once
	 * per lock.
	 */
	private ReentrantLock mutex = new ReentrantLock();

	/**
	 * Permet de locker le socket
	 *
	 * @throws SocketException
	 */
	public void lock() throws SocketException {
		try {
			// The first tryLock takes a free lock at once. Otherwise the second one waits up to 15
			// seconds, after which a SocketException names the thread that last locked it.
			if (mutex.tryLock() || mutex.tryLock(15, TimeUnit.SECONDS)) {
				_actualLockThreadName = Thread.currentThread().getName();
				return;
			}
			throw new SocketException(MessageFormat.format("Unable to lock socket, Current locking thread : {0}", _actualLockThreadName));
		} catch (InterruptedException e) {
			// An interruption during the wait is also reported as a SocketException, so callers
			// handle a single exception type.
			throw new SocketException("Lock socket fail");
		}
	}

	/**
	 * Débloque le socket
	 */
	public void unlock() {
		// Must run on the thread that holds the lock, since ReentrantLock throws
		// IllegalMonitorStateException for any other thread.
		mutex.unlock();
	}

	/**
	 * Vérifie si le socket est connecté
	 *
	 * @throws IOException
	 */
	public void checkSocket() throws IOException {
		// isClosed is tested as well because a socket that was connected and then closed still
		// reports isConnected as true.
		if (_socket == null) {
			throw new IOException("Socket is null !");
		} else if (!_socket.isConnected() || _socket.isClosed()) {
			throw new IOException("Socket is not connected !");
		}
	}

	/**
	 * Ferme le socket
	 *
	 * @return TRUE si le socket est fermé, FALSE sinon
	 */
	public boolean close() {
		boolean retour = false;
		// A null or already closed socket counts as closed and returns true without touching the
		// streams.
		if (_socket != null && !_socket.isClosed()) {
			// Arrete le socket
			try {
				if (_socket != null) {
					_socket.close();
				}
			} catch (Exception e) {
				_log.debug("Network", e);
			}

			// Arrete les flux
			try {
				// Each stream is closed in its own try block, so a failure on one is logged at
				// debug level and does not stop the others.
				if (m_inputstream != null) {
					m_inputstream.close();
				}
			} catch (Exception e) {
				_log.debug("Network", e);
			}
			try {
				if (m_outputstream != null) {
					m_outputstream.close();
				}
			} catch (Exception e) {
				_log.debug("Network", e);
			}

			try {
				if (m_bufferedreader != null) {
					m_bufferedreader.close();
				}
			} catch (Exception e) {
				_log.debug("Network", e);
			}

			try {
				if (m_bufferedwriter != null) {
					m_bufferedwriter.close();
				}
			} catch (Exception e) {
				_log.debug("Network", e);
			}
			// Retour
			if (_socket != null && _socket.isClosed()) {
				retour = true;
			}
		} else {
			retour = true;
		}
		return retour;
	}

	/**
	 * Retourne la première adresse MAC disponible
	 *
	 * @return La première adresse MAC
	 */
	public String getMac() {
		// Takes the first space-separated entry. With no addresses at all, splitting the empty
		// string yields one empty entry, so the result is "".
		String[] retour = getAllMac().split(" ");
		if (retour.length >= 1) {
			return retour[0];
		} else {
			return "";
		}
	}

	/**
	 * Retourne une liste contenant toutes les adresses MAC
	 *
	 * @return La liste des adresses MAC
	 */
	public String getAllMac() {
		StringBuilder retour = new StringBuilder();
		byte[] mac = null;
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				StringBuilder sMac = new StringBuilder();
				mac = ni.getHardwareAddress();
				if (mac != null) {
					for (int i = 0; i < mac.length; i++) {
						// Each byte becomes two uppercase hex digits, with a colon between bytes,
						// so bytes 0x00, 0x1A and 0xFF give 00:1A:FF.
						sMac.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
					}
				}
				// Interfaces without a hardware address produce an empty builder and are skipped.
				if (sMac.length() != 0) {
					retour.append(sMac);
					if (nis.hasMoreElements()) {
						retour.append(' ');
					}
				}
			}
		} catch (IOException e) {
			retour = null;
		}
		return retour.toString();
	}

	/**
	 * Retourne l'adresse IP du client
	 *
	 * @return L'adresses IP du client
	 */
	public String getClientIP() {
		InetAddress address = _socket.getInetAddress();
		return address.getHostAddress();
	}

	/**
	 * Retourne l'adresse IP du server
	 *
	 * @return L'adresse IP du server
	 */
	public String getLocalIP() {
		InetAddress address = _socket.getLocalAddress();
		return address.getHostAddress();
	}

	/**
	 * Retourne le nom de la machine
	 *
	 * @return Le nom d'hote de la machine
	 */
	public String getHostname() {
		InetAddress address = null;
		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			_log.debug("Network", e);
		}
		return address.getHostName();
	}

	public InetAddress getInetAddress() {
		return _socket.getInetAddress();
	}

	public int getLocalPort() {
		return _socket.getLocalPort();
	}

	public int getPort() {
		return _socket.getPort();
	}

	/**
	 * Retourne vrai si le bufferedreader n'est pas prêt
	 *
	 * @return vrai si le bufferedreader n'est pas prêt
	 * @throws IOException     s'il y a une erreur
	 * @throws SocketException s'il y a une erreur
	 */
	public boolean isBufferEmpty() throws IOException, SocketException {
		checkSocket();
		// ready() is false when no character can be read without blocking, so true means a read
		// would wait, not that the connection has ended.
		return !m_bufferedreader.ready();
	}

	/**
	 * Synchronized on this instance, which is independent of the explicit mutex used by lock.
	 */
	public synchronized String read() throws IOException, SocketException {
		if (_compressionEnabled) {
			return readAndInflate();
		}

		return readPlainText();
	}

	public String read(int timeout) throws IOException, SocketTimeoutException, SocketException {
		checkSocket();
		String retour = null;
		// The previous read timeout is restored in finally, so the given timeout in milliseconds
		// applies to this call only, even when it ends in SocketTimeoutException.
		int temp = _socket.getSoTimeout();
		_socket.setSoTimeout(timeout);
		try {
			retour = this.read();
		} finally {
			_socket.setSoTimeout(temp);
		}
		return retour;
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		// Each call builds a new ObjectInputStream, which reads a fresh stream header, matching
		// write(Object), which writes a new header for every object.
		ObjectInputStream ois = new ObjectInputStream(this.m_inputstream);
		ois.setObjectInputFilter(OBJECT_FILTER);
		return ois.readObject();
	}

	private String readPlainText() throws IOException, SocketException {
		checkSocket();
		// Returns one line without its terminator, or null once the peer has closed its output.
		return m_bufferedreader.readLine();
	}

	private String readAndInflate(int MTU) throws IOException {
		checkSocket();
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		Inflater decompresser = new Inflater();
		// Tampon d'un octet : rien n'est lu au-delà du message compressé
		InflaterInputStream zis = new InflaterInputStream(m_inputstream, decompresser, 1);

		int byteReaded = 0;

		try {
			// Reads up to MTU bytes per pass into a new array. available() on an
			// InflaterInputStream drops to 0 only after the end of the compressed stream, so the
			// loop stops at the end of the one message written by writeAndDeflate.
			do {
				byte[] by = new byte[MTU];
				byteReaded = zis.read(by);
				if (byteReaded > 0) {
					result.write(by, 0, byteReaded);
				}

			} while (zis.available() == 1);
		} finally {
			// Releases the inflater's native memory even when a read fails.
			decompresser.end();
		}

		// The bytes are collected first and decoded once, so a multibyte UTF-8 character split
		// across two passes still decodes correctly.
		return result.toString("UTF-8");
	}

	private String readAndInflate() throws IOException {
		return readAndInflate(16384);
	}

	public void receiveFile(String path, int filesize) throws IOException {
		receiveFile(path, filesize, null);
	}

	public void receiveFile(String path, int filesize, PropertyChangeSupport listener) throws IOException {
		_log.debug("|==> Receive {} ({} bytes)", path, filesize);

		checkSocket();
		long current4Percent = 0;

		byte[] mybytearray = new byte[1024];
		FileOutputStream fos = new FileOutputStream(path);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		Inflater decompresser = new Inflater();
		// A one-byte buffer keeps the inflater from consuming socket data that follows this file's
		// compressed stream.
		InflaterInputStream zis = new InflaterInputStream(m_inputstream, decompresser, 1);

		int bytesRead;
		int current = 0;
		bytesRead = zis.read(mybytearray, current, mybytearray.length);
		try {
			while (bytesRead > -1) {
				bos.write(mybytearray, current, bytesRead);

				current = bytesRead;

				if (listener != null) {
					// The percentage uses the long counter, so 51200 received of a filesize of
					// 102400 gives 5120000 / 102400 = 50.
					listener.firePropertyChange("transfertProgress", null, (int) ((current4Percent * 100) / filesize));
				}

				// Returns -1 once the end of the deflate stream is reached, which ends the loop.
				bytesRead = zis.read(mybytearray, current, (mybytearray.length - current));

				if (bytesRead >= 0) {
					current4Percent += bytesRead;
				}
			}

			if (listener != null) {
				listener.firePropertyChange("transfertProgress", null, 100);
			}
			bos.flush();
			bos.close();
		} finally {

			// transfertEnded fires even when an exception escapes, so listeners learn that the
			// transfer stopped either way.
			if (listener != null) {
				listener.firePropertyChange("transfertEnded", null, null);
			}

			_log.debug("|==> Compressed   size : {}", decompresser.getTotalIn());
			_log.debug("|==> Uncompressed size : {}", decompresser.getTotalOut());

			decompresser.end();
		}
	}

	/**
	 * Envoi une chaine de texte
	 *
	 * @param value             valeur à envoyer
	 * @param enableCompression compression oui ou non
	 * @throws IOException socket fermé
	 */
	public void write(String value, boolean enableCompression) throws IOException {
		// Saves the flag, sends with the requested mode, then puts the previous mode back.
		boolean temp = _compressionEnabled;
		enableCompression(enableCompression);
		write(value);
		enableCompression(temp);

	}

	public synchronized void write(String value) throws IOException {
		if (_compressionEnabled) {
			writeAndDeflate(value);
		} else {
			writePlainText(value);
		}
	}


	public void write(Object o) throws IOException {
		// Writes a new stream header with every object, which is what readObject expects on the
		// other side.
		ObjectOutputStream oos = new ObjectOutputStream(this.m_outputstream);
		oos.writeObject(o);
		oos.flush();
	}

	private void writePlainText(String value) throws IOException {
		checkSocket();
		m_bufferedwriter.write(value);
		if (_checkNewLine && !value.endsWith("\n")) {
			m_bufferedwriter.newLine();
		}
		// Flushing sends the message at once instead of leaving it in the writer's buffer.
		m_bufferedwriter.flush();
	}

	public boolean write(byte[] value) throws IOException {
		checkSocket();
		boolean retour = false;

		int i = 0;
		while (i < value.length) {
			// Sends 1024-byte chunks while more than 1024 bytes remain, then the rest. For 2500
			// bytes that is 1024, 1024 and 452, with a flush after each.
			if (i < value.length - 1024) {
				m_outputstream.write(value, i, 1024);
				i += 1024;
			} else {
				m_outputstream.write(value, i, value.length - i);
				i += value.length - i;
			}
			m_outputstream.flush();
		}

		// Returns true whenever no exception is thrown; an empty array writes nothing.
		retour = true;
		return retour;
	}

	private void writeAndDeflate(String value) throws IOException, UnsupportedEncodingException {
		checkSocket();
		byte[] output = value.getBytes("UTF-8");
		// finish, not close, ends the compressed data and its end marker without closing the
		// socket's output stream, and readAndInflate stops reading at that marker.
		DeflaterOutputStream dos = new DeflaterOutputStream(this.m_outputstream);
		dos.write(output);
		dos.finish();
	}

	public void sendFile(File file) throws IOException, UnsupportedEncodingException {
		checkSocket();

		DeflaterOutputStream dos = new DeflaterOutputStream(this.m_outputstream);

		// The whole file is held in memory and compressed as one stream.
		byte[] mybytearray = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		bis.read(mybytearray, 0, mybytearray.length);
		dos.write(mybytearray, 0, mybytearray.length);

		// Ends the compressed stream so receiveFile's read returns -1. Only the file stream is
		// closed; the socket stays open.
		dos.finish();
		bis.close();
	}

	public int getSizeDeflateFile(String imagePath) {
		int retour = 0;

		try {
			File file = new File(imagePath);
			byte[] mybytearray = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(mybytearray, 0, mybytearray.length);

			byte[] array = new byte[2 * (int) file.length()]; // Assume the compressed size is not bigger than twice the input size

			Deflater compresser = new Deflater();
			compresser.setInput(mybytearray);
			compresser.finish();
			// deflate returns the number of compressed bytes placed in array, which becomes the
			// result. Any exception is logged and leaves the result at 0.
			retour = compresser.deflate(array);

			bis.close();
		} catch (Exception e) {
			_log.error("Deflate Size of file", e);
		}

		return retour;
	}

	public boolean isConnected() {
		if (_socket != null) {
			// Also false once either direction has been shut down.
			return (_socket.isConnected() && !_socket.isInputShutdown() && !_socket.isOutputShutdown());
		}
		return false;
	}

	public boolean isClosed() {
		if (_socket != null) {
			return _socket.isClosed();
		}
		// A socket that was never created reports false.
		return false;
	}

	public boolean isBound() {
		if (_socket != null) {
			return _socket.isBound();
		}
		return false;
	}

	/**
	 * These getters return the fields themselves, so callers share the same socket and streams.
	 */
	public Socket get_socket() {
		return _socket;
	}

	public BufferedReader getM_bufferedreader() {
		return m_bufferedreader;
	}

	public BufferedWriter getM_bufferedwriter() {
		return m_bufferedwriter;
	}

	public InputStream getM_inputstream() {
		return m_inputstream;
	}

	public OutputStream getM_outputstream() {
		return m_outputstream;
	}
}
