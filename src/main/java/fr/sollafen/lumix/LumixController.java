/*
 * Drives one network camera over PTP/IP, keeps its connection alive in the background and steps
 * its exposure, white balance, focus and zoom on request. The constructor starts a single-thread
 * scheduler that calls run every five seconds. Whenever no connected connection exists, run calls
 * connect, which first sends an HTTP access request and then opens the PTP/IP connection and
 * session that the control methods use. Iris, shutter, ISO and temperature are tracked in fields
 * and stepped through the LumixIris, LumixShutter, LumixIso and LumixTemperature helpers. main
 * builds a test window with one button per control.
 */
package fr.sollafen.lumix;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.sollafen.lumix.libptp.PtpConnection;
import fr.sollafen.lumix.libptp.PtpExceptions;
import fr.sollafen.lumix.libptp.PtpExceptions.OperationFailed;
import fr.sollafen.lumix.libptp.PtpExceptions.PtpProtocolViolation;
import fr.sollafen.lumix.libptp.PtpSession;
import fr.sollafen.lumix.libptp.PtpTransport;
import fr.sollafen.lumix.libptp.PtpTransport.HostId;
import fr.sollafen.lumix.libptp.PtpTransport.ResponderAddress;
import fr.sollafen.lumix.libptp.PtpTransport.TransportDataError;
import fr.sollafen.lumix.libptp.PtpTransport.TransportError;
import fr.sollafen.lumix.libptp.PtpTransport.TransportIOError;
import fr.sollafen.lumix.libptp.PtpTransport.TransportOperationFailed;
import fr.sollafen.lumix.libptp.ptpip.PtpIpConnection;
import fr.sollafen.lumix.libptp.ptpip.PtpIpConnection.PtpIpAddress;
import fr.sollafen.lumix.libptp.ptpip.PtpIpConnection.PtpIpHostId;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;

public class LumixController implements Runnable {

	/**
	 * Single-threaded, so reconnect attempts never overlap one another.
	 */
	private final ScheduledExecutorService executorService;
	/**
	 * Local record of the last value set, starting from each helper's default; nothing here reads
	 * these values back from the camera.
	 */
	private int iris = LumixIris.getDefault();
	private int shutter = LumixShutter.getDefault();
	private long iso = LumixIso.getDefault();
	private int temperature = LumixTemperature.getDefault();

	@Override
	public void run() {
		// Reconnects only when there is no connection or the connection reports that it is not
		// connected. A failure is printed, and the next tick, five seconds later, tries again.
		if (connection == null || !connection.isConnected()) {
			try {
				connect();
			} catch (TransportOperationFailed | TransportDataError | TransportIOError | PtpProtocolViolation
					| IOException e) {
				System.err.println("Can't connect camera with address " + ipaddr);
			}
		}
	}

	/**
	 * Opens the URL with a 3000 ms connect timeout and returns the first token the Scanner reads
	 * with the "//A" delimiter, or "" when the response yields no token.
	 */
	private String getUrlContents(String theUrl) throws MalformedURLException, IOException {
		URLConnection uc = new URL(theUrl).openConnection();
		uc.setConnectTimeout(3000);
		InputStream is = uc.getInputStream();
		Scanner s = new Scanner(is).useDelimiter("//A");
		String result = s.hasNext() ? s.next() : "";
		is.close();
		return result;
	}

	public LumixController(String ipaddr) {

		this.ipaddr = ipaddr;
		this.friendlyName = "LUMIXTether";

		// Threads are named after the address so that each camera's scheduler thread can be told
		// apart.
		ThreadFactory threadFactory = new NameableThreadFactory("Camera " + ipaddr);

		executorService = Executors.newScheduledThreadPool(1, threadFactory);
		// The first attempt runs 5 s after construction, so the session stays null until then, and
		// control methods called earlier fail on it.
		executorService.scheduleAtFixedRate(this, 5, 5, TimeUnit.SECONDS);

	}

	private static final short guid[] = { 0xff, 0xff, 0xff, 0xff, 0xff,
			0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff,
			0xff, 0xff, 0xff, 0xff };

	private final String friendlyName;
	private final String ipaddr;
	/**
	 * Volatile because connect writes these on the scheduler thread, while the control methods and
	 * disconnect read them from the caller's thread.
	 */
	private volatile PtpSession session;
	private volatile PtpConnection connection;

	/**
	 * Requests access to the camera over HTTP, then opens a PTP/IP connection and
	 * session.
	 * 
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws PtpProtocolViolation
	 * @throws TransportDataError
	 * @throws TransportIOError
	 * @throws TransportOperationFailed
	 */
	public void connect() throws TransportOperationFailed, TransportDataError, TransportIOError, PtpProtocolViolation,
			MalformedURLException, IOException {

		System.out.print("Check acces by url: ");
		// lumix.host, when set, is the address contacted; ipaddr still chooses the access id and key
		String host = System.getProperty("lumix.host", ipaddr);
		String out;
		// The access request is chosen by ipaddr, not by host. An address with no matching case
		// throws IOException before any PTP/IP work starts, so run just logs it and retries on
		// each tick.
		switch (ipaddr) {
		case "192.168.10.31":
			out = getUrlContents("http://" + host
					+ "/cam.cgi?mode=accctrl&type=req_acc_a&value=CAMERA_1_ACCESS_ID&value2=LUMIXTether&value3=CAMERA_1_ACCESS_KEY");
			System.out.println("ok");
			System.out.println(out);
			break;
		case "192.168.10.32":
			out = getUrlContents("http://" + host
					+ "/cam.cgi?mode=accctrl&type=req_acc_a&value=CAMERA_2_ACCESS_ID&value2=LUMIXTether&value3=CAMERA_2_ACCESS_KEY");
			System.out.println("ok");
			System.out.println(out);
			break;
		case "192.168.10.33":
			out = getUrlContents("http://" + host
					+ "/cam.cgi?mode=accctrl&type=req_acc_a&value=CAMERA_3_ACCESS_ID&value2=LUMIXTether&value3=CAMERA_3_ACCESS_KEY");
			System.out.println("ok");
			System.out.println(out);
			break;
		default:
			throw new IOException("No url access registreted for this ip");
		}

		InetAddress ip = InetAddress.getByName(host);

		System.out.print("Initialise: ");
		ResponderAddress address = new PtpIpAddress(ip);
		HostId hostId = new PtpIpHostId(guid, friendlyName, 1, 0);
		PtpTransport transport = new PtpIpConnection();
		// The field is set before connect is attempted. If connect or openSession then throws, run
		// finds an existing connection and relies on isConnected to decide whether to retry.
		connection = new PtpConnection(transport);
		System.out.println("ok");

		System.out.print("Connect: ");
		connection.connect(address, hostId);
		System.out.println("ok");

		System.out.print("OpenSession: ");
		// Only here does session become non-null; every control method below calls through it.
		session = connection.openSession();
		System.out.println("ok");
	}

	public PtpSession getSession() {
		return session;
	}

	/**
	 * Closes the session before the connection it runs over; either may be null if connect never
	 * got that far.
	 */
	public void disconnect() throws PtpProtocolViolation, TransportError {

		if (session != null) {
			session.close();
		}
		if (connection != null) {
			connection.close();
		}
	}

	public void focusPlus() {
		try {
			// Focus sends a fixed value for each direction: 3 here and 2 in focusMinus.
			this.session.setFocus(3);
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
	}

	public void focusMinus() {
		try {
			this.session.setFocus(2);
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
	}

	public void temperaturePlus() {
		try {
			// The new white-balance value is stored only after setWhiteBalance succeeds. A failed
			// call leaves temperature unchanged, so the next press retries the same step.
			int newValue = LumixTemperature.getNext(temperature);
			this.session.setWhiteBalance(newValue);
			temperature = newValue;
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
	}

	public void temperatureMinus() {
		try {
			int newValue = LumixTemperature.getPrevious(temperature);
			this.session.setWhiteBalance(newValue);
			temperature = newValue;
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other stepped settings, iris is stored after the try block, so it advances even
	 * when setIris throws.
	 */
	public void irisPlus() {
		int newValue = LumixIris.getNext(iris);
		try {
			this.session.setIris(newValue);
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
		iris = newValue;
	}

	public void irisMinus() {
		int newValue = LumixIris.getPrevious(iris);
		try {
			this.session.setIris(newValue);
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
		iris = newValue;
	}

	/**
	 * Sends setAutoFocus(true) through the session and changes no stored iris value.
	 */
	public void irisAuto() {
		try {
			this.session.setAutoFocus(true);
		} catch (PtpProtocolViolation | OperationFailed | TransportError e) {
			e.printStackTrace();
		}
	}

	/**
	 * The catch also covers NumberFormatException from the step lookup or from the call. On any
	 * failure, shutter keeps its old value.
	 */
	public void shutterPlus() {
		int newValue;
		try {
			newValue = LumixShutter.getNext(shutter);
			this.session.setShutter(newValue);
			shutter = newValue;
		} catch (NumberFormatException | PtpProtocolViolation | OperationFailed | TransportError e1) {
			e1.printStackTrace();
		}
	}

	public void shutterMinus() {
		int newValue;
		try {
			newValue = LumixShutter.getPrevious(shutter);
			this.session.setShutter(newValue);
			shutter = newValue;
		} catch (NumberFormatException | PtpProtocolViolation | OperationFailed | TransportError e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Follows the same pattern as the shutter steps but with a long value: iso changes only after
	 * setISO returns.
	 */
	public void isoPlus() {
		long newValue;
		try {
			newValue = LumixIso.getNext(iso);
			this.session.setISO(newValue);
			iso = newValue;
		} catch (NumberFormatException | PtpProtocolViolation | OperationFailed | TransportError e1) {
			e1.printStackTrace();
		}
	}

	public void isoMinus() {
		long newValue;
		try {
			newValue = LumixIso.getPrevious(iso);
			this.session.setISO(newValue);
			iso = newValue;
		} catch (NumberFormatException | PtpProtocolViolation | OperationFailed | TransportError e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Starts the zoom with a fixed value, pauses 100 ms and then calls stopZoom, so each press is
	 * one short zoom step. An interrupt ends the pause early, but stopZoom is still sent.
	 */
	public void zoomPlus() {
		try {
			this.session.setZoom(196609);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			this.session.stopZoom();
		} catch (PtpProtocolViolation | OperationFailed | TransportError e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same as zoomPlus, with a value one lower.
	 */
	public void zoomMinus() {
		try {
			this.session.setZoom(196608);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			this.session.stopZoom();
		} catch (PtpProtocolViolation | OperationFailed | TransportError e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Test entry point: args[0] is the camera address given to the constructor, which also starts
	 * the background reconnect loop.
	 */
	public static void main(String[] args) throws Exception {

		JFrame test = new JFrame("Lumix Test");
		test.getContentPane().setLayout(new FlowLayout());
		test.setSize(300, 300);

		LumixController lc = new LumixController(args[0]);

		JButton temperaturePlus = new JButton("Balance +");
		temperaturePlus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.temperaturePlus();
			}
		});
		test.getContentPane().add(temperaturePlus);

		JButton temperatureMinus = new JButton("Balance -");
		temperatureMinus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.temperatureMinus();
			}
		});
		test.getContentPane().add(temperatureMinus);

		JButton irisPlus = new JButton("Iris +");
		irisPlus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.irisPlus();
			}
		});
		test.getContentPane().add(irisPlus);

		JButton irisMoins = new JButton("Iris -");
		irisMoins.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.irisMinus();
			}
		});
		test.getContentPane().add(irisMoins);

		JButton shutterPlus = new JButton("Shutter +");
		shutterPlus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.shutterPlus();
			}
		});
		test.getContentPane().add(shutterPlus);

		JButton shutterMoins = new JButton("Shutter -");
		shutterMoins.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.shutterMinus();
			}
		});
		test.getContentPane().add(shutterMoins);

		JButton isoPlus = new JButton("ISO +");
		isoPlus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.isoPlus();
			}
		});
		test.getContentPane().add(isoPlus);

		JButton isoMoins = new JButton("ISO -");
		isoMoins.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.isoMinus();
			}
		});
		test.getContentPane().add(isoMoins);

		JButton zoomPlus = new JButton("Zoom +");
		zoomPlus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.zoomPlus();
			}
		});
		test.getContentPane().add(zoomPlus);

		JButton zoomMoins = new JButton("Zoom -");
		zoomMoins.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.zoomMinus();
			}
		});
		test.getContentPane().add(zoomMoins);

		JButton focusPlus = new JButton("Focus +");
		focusPlus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.focusPlus();
			}
		});
		test.getContentPane().add(focusPlus);

		JButton focusMoins = new JButton("Focus -");
		focusMoins.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				lc.focusMinus();
			}
		});
		test.getContentPane().add(focusMoins);

		test.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
			}

			// Closing the window disconnects and then calls System.exit, which ends the process,
			// including the scheduler thread.
			@Override
			public void windowClosing(WindowEvent e) {
				System.out.println("Close connection");
				try {
					lc.disconnect();
				} catch (PtpProtocolViolation e1) {
					e1.printStackTrace();
				} catch (TransportError e1) {
					e1.printStackTrace();
				}
				System.exit(0);
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}
		});

		test.setVisible(true);
		test.pack();

	}

	/**
	 * These getters return the locally tracked values, not values read from the camera.
	 */
	public int getIris() {
		return iris;
	}

	public int getShutter() {
		return shutter;
	}

	public long getIso() {
		return iso;
	}

	public int getTemperature() {
		return temperature;
	}

}
