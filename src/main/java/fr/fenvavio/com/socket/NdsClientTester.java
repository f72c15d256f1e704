/*
 * Repeatedly probes a server over TLS every two seconds and plays a notification sound whenever a
 * probe fails. main loads the wave file once into a Clip, then loops forever. Each pass calls test
 * with the host from args[0] and the port from args[1] and prints the numbered result. test runs
 * one scripted exchange: connect, read, send a TYPE=32 frame, expect a reply naming TYPE=AUTH,
 * send an AUTH frame, then read twice and fail if either reply contains TYPE=MSG.
 */
package fr.fenvavio.com.socket;

import java.io.File;
import java.util.Date;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class NdsClientTester {
	/**
	 * Attempt counter printed with each result; it starts at 1, grows by one per loop and is never
	 * reset.
	 */
	private static int nbTentative = 1;

	public static void main(String[] args) throws Exception {

		// read in the notification wave file
		AudioInputStream audio = AudioSystem
				.getAudioInputStream(new File(System.getProperty("nds.sound", "/Users/example_user/Documents/DevelopmentsDrive/Workspace/fr.fenvavio.nhds/notification.wav")).getAbsoluteFile());

		// get a reference to a clip
		Clip clip = AudioSystem.getClip();

		// open the clip and read the input stream
		clip.open(audio);

		while (true) {
			// A missing argument or a non-numeric port throws out of main before any probe runs.
			boolean result = test(args[0], Integer.parseInt(args[1]));
			System.out.println(new Date() + " Test n°" + nbTentative + " : " + result);
			if (!result) {
				// Rewinding to zero lets the same opened clip replay on each failure; a clip that
				// already played through would otherwise start at its end and make no sound.
				clip.setMicrosecondPosition(0);
				clip.start();
			}
			Thread.sleep(2 * 1000);
			nbTentative++;
		}

	}

	private static boolean test(String ip, int port) {
		String read = "";
		try {
			SSLClient sslc = new SSLClient();

			// Null key store values make SSLClient accept any server certificate without a client
			// key, and 30 * 1000 = 30000 ms becomes the socket read timeout.
			if (!sslc.connect(null, null, null, ip, port, 30 * 1000, true)) {
				System.out.println("Impossible de se connecter");
			}

			read = sslc.read(10 * 1000);
			sslc.write("SOT\";\"TYPE=32\";\"EOT");

			read = sslc.read(10 * 1000);

			if (!read.contains("TYPE=AUTH")) {
				System.out.println("Pas d'authentification demandée");
				return false;
			}

			sslc.write(
					"SOT\";\"TYPE=AUTH\";\"MACADDRESS=UUID_NDS_TESTER\";\"PREVIOUSVIEWSSTATES=\";\"SCREENHEIGHT=1080\";\"SCREENWIDTH=1920\";\"IPADDRESS=127.0.0.1\";\"HOSTNAME=NDS_TEST_CLIENT\";\"ALLMACADDRESS=UUID_NDS_TESTER\";\"MODEL=NDS_TEST\";\"TIMEZONE=Europe/Paris\";\"USERNAME=\";\"PASSWORD=\";\"EOT\n");

			read = sslc.read(10 * 1000);

			if (read.contains("TYPE=MSG")) {
				System.out.println("Message de retour invalid - verifier NAS");
				System.out.println(read);
				return false;
			}

			read = sslc.read(10 * 1000);

			if (read.contains("TYPE=MSG")) {
				System.out.println("Message de retour invalid - verifier NAS");
				System.out.println(read);
				return false;
			}

			read = sslc.read(10 * 1000);

			sslc.close();
			return true;
		} catch (Exception e) {
			// Any exception ends the probe as a failure; read holds the last reply received, or
			// the initial value if nothing was read, to show where the exchange stopped.
			System.out.println(read);
			e.printStackTrace();
			return false;
		}

	}
}
