/*
 * Discovers HID button-panel devices of one USB vendor id and keeps one device object per serial
 * number in a static map. A Timer rescans every 5 s, and update() queries only the mini and
 * original-v2 product ids: an unseen serial creates a device and notifies listeners with
 * deviceAdded, while a known serial that reports itself not connected is reopened. A shutdown hook
 * resets and closes every known device. The static helpers and main show a demo setup that swaps
 * key 6 images on press and release.
 */
package fr.sollafen.com.streamdeck;

import fr.sollafen.com.streamdeck.Transport.HIDAPI;
import fr.sollafen.com.streamdeck.Transport.Transport;
import fr.sollafen.com.streamdeck.devices.StreamDeck;
import fr.sollafen.com.streamdeck.devices.StreamDeckMini;
import fr.sollafen.com.streamdeck.devices.StreamDeckOriginalV2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

public class DeviceManager {
	/**
	 * Vendor id passed with each product id to transport.enumerate.
	 */
	protected static final int USB_VID_ELGATO = 0x0fd9;
	protected static final int USB_PID_STREAMDECK_ORIGINAL = 0x0060;
	protected static final int USB_PID_STREAMDECK_ORIGINAL_V2 = 0x006d;
	protected static final int USB_PID_STREAMDECK_MINI = 0x0063;
	protected static final int USB_PID_STREAMDECK_XL = 0x006c;

	protected static final int	USB_PID_STREAMDECK_MINI_MK2 = 0x0090;

	
	/**
	 * Static, so all instances and the shutdown hook share it. It is keyed by serial, and the scan
	 * is its only writer.
	 */
	protected final static HashMap<String, StreamDeck> devices =  new HashMap<String,StreamDeck>(0);
	
	private Transport transport=null;
	
	public DeviceManager (Transport transport) {
		this.transport=transport;
		
		
		// At JVM exit each known device is reset and then closed; an IOException on one device is
		// printed and the loop goes on to the next.
		Thread hook = new Thread() {
			public void run() {
				for (StreamDeck device : DeviceManager.devices.values()) {
					try {
						device.reset();
						device.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
		
		// Toutes les 5 sec on recherche les périphériques connectés.
		scan.scheduleAtFixedRate(new TimerTask() {			
			
			@Override
			public void run() {
				// Runs on the Timer thread, first with no delay and then every 5000 ms; an
				// IOException from one scan is printed and later scans still run.
				try {
					update();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}, 0, 5000);
	}
	
	/**
	 * Field initializers run before the constructor body, so scan is already non-null when the
	 * constructor schedules on it.
	 */
	private Timer scan = new Timer();
	
	/**
	 * Read on the Timer thread during update(), in registration order.
	 */
	private List<StreamDeckDeviceManagerListener> onEventListener = new ArrayList<StreamDeckDeviceManagerListener>();
	
	public void addDeviceListener (StreamDeckDeviceManagerListener listener) {
		onEventListener.add(listener);
	}
	
	public void remDeviceListener (StreamDeckDeviceManagerListener listener) {
		onEventListener.remove(listener);
	}
	
	public void notifyAdded (StreamDeck sd) {		
		for (StreamDeckDeviceManagerListener dl : onEventListener)
			dl.deviceAdded(this, sd);
	}
	
	public void notifyDisconnected (StreamDeck sd) {		
		for (StreamDeckDeviceManagerListener dl : onEventListener)
			dl.deviceRemoved(this, sd);
	}
	
	/**
	 * Throws NoSuchElementException when no device is known; with several devices, which one comes
	 * first depends on HashMap order.
	 */
	public StreamDeck getFirstStreamDeck () throws IOException {
		return  devices.values().iterator().next();
	}
	
	protected void test () {
		for (StreamDeck info : devices.values()) {
			info.connected();
		}
	}
	
	/**
	 * Serials that stop being enumerated stay in the map, and a known serial is reopened only when
	 * its connected() returns false.
	 */
	protected void update() throws IOException {
		// Read and refresh device info
				for (Transport.Device info : transport.enumerate(USB_VID_ELGATO, USB_PID_STREAMDECK_MINI)) {
					if (devices.containsKey(info.serial())) {
						StreamDeck sd = devices.get(info.serial());
						if (!sd.connected()) {
							System.out.println("DeviceManager Ask for reconnect");
							sd.reopenwith(info);
							}
					}
						else
							{
							devices.put(info.serial(), new StreamDeckMini(info));
							notifyAdded(devices.get(info.serial()));
							}
				}
					
				for (Transport.Device info : transport.enumerate(USB_VID_ELGATO, USB_PID_STREAMDECK_ORIGINAL_V2)) {
					if (devices.containsKey(info.serial())) {
						StreamDeck sd = devices.get(info.serial());
						if (!sd.connected()) {
							System.out.println("DeviceManager Ask for reconnect");
							sd.reopenwith(info);
							}
						
					}
						else {
							devices.put(info.serial(), new StreamDeckOriginalV2(info));
							notifyAdded(devices.get(info.serial()));
						}
				}
	}

	/**
	 * Builds new device objects on each call without touching the shared map or notifying
	 * listeners.
	 */
	protected List<StreamDeck> enumerate() throws IOException {
		List<StreamDeck> retour = new ArrayList<StreamDeck>(); 
		
		
		for (Transport.Device info : transport.enumerate(USB_VID_ELGATO, USB_PID_STREAMDECK_MINI)) {
			retour.add(new StreamDeckMini(info));
		}
		
		for (Transport.Device info : transport.enumerate(USB_VID_ELGATO, USB_PID_STREAMDECK_ORIGINAL_V2)) {
			retour.add(new StreamDeckOriginalV2(info));
		}
		
		return retour;
	}

	/**
	 * Loads the released and pressed images from the folder named by the streamdeck.assets
	 * property, resizes them for this device, and adds a key 6 listener that shows one image or
	 * the other. If loading fails, no listener is added.
	 */
	public static void initDevice(StreamDeck device) {
		try {
			File img2 =new File (System.getProperty("streamdeck.assets", "/Users/dev/Developments/python-elgato-streamdeck/src/Assets"), "Released.png");
			BufferedImage img = ImageIO.read(img2);
			byte[] imgSrc = device.createResizedCopy(img,true);
			
			
			
			File img3 =new File (System.getProperty("streamdeck.assets", "/Users/dev/Developments/python-elgato-streamdeck/src/Assets"), "Pressed.png");
			BufferedImage img4 = ImageIO.read(img3);
			byte[] imgSrc2 = device.createResizedCopy(img4, true);
			final byte[] imgSrc3 = imgSrc2; 
			
			
				
			device.addStreamDeckKeyListener(6, new StreamDeck.StreamDeckKeyListener() {
				
				@Override
				public void released(StreamDeck source, int key) {
					try {
						device.setKeyImage(key, imgSrc);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void pressed(StreamDeck source, int key) {
					try {
						device.setKeyImage(key, imgSrc3);
						System.out.println("key pressed");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
			

			


		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Shows the released image on key 6 and sets brightness to 100; a load error is printed and
	 * both steps are skipped.
	 */
	public static void initDeviceUI(StreamDeck device) {
		byte[] imgSrc = null;
		try {
			File img2 =new File (System.getProperty("streamdeck.assets", "/Users/dev/Developments/python-elgato-streamdeck/src/Assets"), "Released.png");
			BufferedImage img = ImageIO.read(img2);
			imgSrc = device.createResizedCopy(img,true);
			
			
			device.setKeyImage(6, imgSrc);
			device.setBrightness(100);


		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Demo: each added device gets a listener and is opened at once. connected runs the full
	 * setup, while reconnected only redraws key 6. main returns right away, and the Timer's
	 * non-daemon thread keeps the JVM running.
	 */
	public static void main(String[] args) throws Exception {		
		DeviceManager dm = new DeviceManager(new HIDAPI());
		
		dm.addDeviceListener(new StreamDeckDeviceManagerListener() {
			
			@Override
			public void deviceAdded(DeviceManager source, StreamDeck device) {
				System.out.println("DeviceManager New device added "+device.serial());
				device.addDeviceListener(new StreamDeck.StreamDeckListener() {
					
					@Override
					public void reconnected(StreamDeck source) {
						System.out.println("DeviceManager Listener - Reconnected");
						initDeviceUI(device);						
					}
					
					@Override
					public void disconnected(StreamDeck device) {
						System.out.println("DeviceManager Listener - Disconnected");
						
					}
					
					@Override
					public void connected(StreamDeck device) {
						System.out.println("DeviceManager Listener - Connected");

						
						initDevice(device);
						
						
						initDeviceUI(device);
						
						
						StreamDeck.StreamDeckKeyListener sdkl = new StreamDeck.StreamDeckKeyListener() {							
							@Override
							public void released(StreamDeck source, int key) {
								System.out.println("Key "+key+" is released");
								
							}							
							@Override
							public void pressed(StreamDeck source, int key) {
								System.out.println("Key "+key+" is pressed");
								
							}
						};
						device.addStreamDeckKeyListener(0,sdkl);
						device.addStreamDeckKeyListener(1,sdkl);
						device.addStreamDeckKeyListener(2,sdkl);
						device.addStreamDeckKeyListener(3,sdkl);
						device.addStreamDeckKeyListener(4,sdkl);
						device.addStreamDeckKeyListener(5,sdkl);
						// Key 6 now has both the image-swapping listener from initDevice and this
						// logging one.
						device.addStreamDeckKeyListener(6,sdkl);
					}
				});
				try {
					device.open();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void deviceRemoved(DeviceManager source, StreamDeck device) {
				System.out.println("DeviceManager Del device"+device.serial());

				
			}
		});
		
		
	}
	
	
	/**
	 * Both callbacks are invoked through the notify methods; deviceAdded arrives on the scan Timer
	 * thread.
	 */
	public interface StreamDeckDeviceManagerListener {
		public void deviceAdded(DeviceManager source, StreamDeck device);
		public void deviceRemoved(DeviceManager source, StreamDeck device);
	}
	
}
