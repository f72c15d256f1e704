/*
 * Drives a playout server over a text socket protocol, sending one-line commands on channel 1
 * (PLAY, PAUSE, STOP) that end in CRLF and echoing any buffered replies to standard output. Call
 * connect before any command method. quit closes the socket and clears the running flag; main is a
 * scripted demo that plays one clip and then switches to another.
 */
package fr.pelsator.com.CasparCG;

import fr.sollafen.blackmagic.BMDStatic;
import fr.sollafen.commons.SocketClient;

import java.io.IOException;
import java.net.SocketException;

public class AMCPClient {

	String     _ip;
	int        _port;
	SocketClient     _sc;
	boolean          running = true;
	private  String name = "";


	public AMCPClient(String ip, int port,String name,int videoInput) {
		setName(name);
		_ip = ip;
		_port = port;
		_sc = new SocketClient();
	}

	public void read() throws SocketException, IOException
	{
		// Drains only the replies already buffered, so replies that arrive later stay unread until
		// the next call.
		while(!_sc.isBufferEmpty())
		{
			String data = _sc.read();
			System.out.println(data);
		}
	}


	public void stop() throws IOException {
		_sc.write("PAUSE 1\r\n");
		read();
	}


	public void stopAndRecord(String name) throws IOException {
		// No read follows, so the server's reply stays buffered until a later command reads.
		_sc.write("STOP 1\r\n");
	}

	public void play() throws IOException {
		_sc.write("PLAY 1\r\n");
		read();
	}


	/*
	 * PLAY <[video-layer:int]> <[clip:string]> {[LOOP:LOOP]} {[transition:fill/key/mix/push/slide/wipe]} {<[duration:int] {[tween:string]> {direction:{LEFT|RIGHT|TOP|BOTTOM}};}};
	 */
	public void playFile(String filename) throws IOException {
		// Stops channel 1 before starting the new clip in a loop; replies to both commands are
		// read together once.
		_sc.write("STOP 1\r\n");
		_sc.write("PLAY 1 " + filename + " LOOP\r\n");
		read();
	}


	/**
	 * Write and close errors are swallowed so that running always ends up false.
	 */
	public void quit() {
		try {
			_sc.write("quit");
		}
		catch (IOException e) {
		}

		try {
			_sc.close();
		}
		catch (Exception e1) {
		}
		running = false;
	}


	public static void main(String[] args) throws IOException, InterruptedException
	{

		// Host and port come from casparcg.host and casparcg.port, with the defaults shown when
		// they are unset.
		AMCPClient client = new AMCPClient(System.getProperty("casparcg.host", "192.168.4.100"), Integer.parseInt(System.getProperty("casparcg.port", "5250")),"",BMDStatic.VideoSrc.BLACK);


		client.connect();

		Thread.sleep(1000);

		System.out.println("PLAY AMB");
		client.playFile("AMB");


		// The first clip loops for about ten seconds before playFile switches to the second one.
		Thread.sleep(10000); // 10 sec

		System.out.println("PLAY");
		client.playFile("DEMO");
	}


	public static class EventType {
		public static final String CURRENTCLIP = "CurrentClip";
		public static final String STATUS = "Status";
	}


	public void connect() throws IOException {
		running = true;
		System.out.println("connect");
		// The timeout argument is 3000; running is reset so that a client that was quit can
		// connect again.
		_sc.connect(_ip, _port, 3000);
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

}
