/*
 * Tests SocketClient against a loopback ServerSocket whose accepted peer writes three deflate
 * streams back to back, then a serialized Point. The client must read each compressed message as
 * UTF-8 text, take the empty third stream as a zero-byte file, time out on a 300 ms read while
 * keeping its 5000 ms socket timeout, and refuse the Point when reading an object.
 */
package fr.sollafen.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class SocketClientTest {

	@Test
	void compressedMessagesAndEmptyFileBackToBackThenTimeoutAndObject() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketClient client = new SocketClient();
			assertTrue(client.connect("127.0.0.1", server.getLocalPort(), 5000));
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				for (String part : new String[] { "élan", "café ✓", "" }) {
					// Each part gets its own deflater, finished without closing, so the socket
					// stays open and the streams follow one another with no framing between them.
					DeflaterOutputStream deflater = new DeflaterOutputStream(out);
					deflater.write(part.getBytes(StandardCharsets.UTF_8));
					deflater.finish();
				}
				client.enableCompression(true);
				assertEquals("élan", client.read());
				assertEquals("café ✓", client.read());
				File empty = File.createTempFile("empty", ".bin");
				client.receiveFile(empty.getPath(), 0);
				assertEquals(0, empty.length());
				assertThrows(SocketTimeoutException.class, () -> client.read(300));
				assertEquals(5000, client.get_socket().getSoTimeout());
				ObjectOutputStream objects = new ObjectOutputStream(out);
				objects.writeObject(new java.awt.Point(1, 2));
				objects.flush();
				assertThrows(InvalidClassException.class, client::readObject);
			} finally {
				client.close();
			}
		}
	}
}
