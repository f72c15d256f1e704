/*
 * Drives a GPI commander over TCP by writing text commands such as "16,True" and reading one reply
 * each, and offers a Swing window that fires a synchronized pulse on two hosts. Each gpicommand
 * thread opens its own client, marks itself ready in a shared Tempo, then spins until Tempo
 * notifies it. Tempo polls until every registered thread is ready, or about 10 seconds pass, then
 * notifies all of them at once. After release, each thread sets pins 16 and 18 to False, waits 500
 * ms, sets both to True and closes its connection.
 */
package fr.fenvavio.com.ngc;

import fr.fenvavio.com.socket.SocketClient;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class NdsGpiCommanderClient extends SocketClient {

	private String _ip=null;
	private int _port=0;

	/**
	 * @param ipAdress IP du NDSGpiCommander
	 * @param port Port TCP du NDSGpiCommander
	 * @throws IOException Levée en cas d'erreur de connection vers le NdsGpiCommander
	 */
	public NdsGpiCommanderClient(String ipAdress, int port) throws IOException {
		_ip=ipAdress;
		_port=port;
		// The connection is opened at once with the value 2000 passed to SocketClient.connect; a
		// failure leaves the constructor as IOException.
		connect(_ip, _port, 2000);
	}

	/**
	 * Fonction pour écrire la command sur le socket puis lire la réponse
	 * @param command
	 * @return
	 * @throws IOException
	 */
	private String writeCommandAndRead(String command) throws IOException {
		String retour="Read disabled";
		// A null ip or a port of 0 returns null without writing; when the guard passes, the "Read
		// disabled" default is always replaced by the reply.
		if(_ip!=null && _port!=0) {
			write(command);
			// Reads one reply with the value 1000 passed to SocketClient.read, and that reply is
			// the method's result.
			retour=read(1000);
		} else 
			return null;
		return retour;
	}

	/**
	 * Fonction pour changer le GPI sur un pin et un sens
	 * @param pin
	 * @param status
	 * @return
	 * @throws IOException
	 */
	private String changeGPIStatus(int pin, boolean status) throws IOException {
		String message=""; 
		// Produces for example "16,False" for pin 16 and status false, with True or False spelled
		// with a capital first letter.
		if(status==true) 
			message=pin+",True"; 
		else // == false
			message=pin+",False"; 

		return writeCommandAndRead(message);
	}
	
	/**
	 * Change l'état du GPI sur le pin 16
	 * @param status
	 * @return
	 * @throws IOException
	 */
	public String setChannelMasterA(boolean status) throws IOException {
		return changeGPIStatus(16, status);
	}
	
	/**
	 * Change l'état du GPI sur le pin 18
	 * @param status
	 * @return
	 * @throws IOException
	 */
	public String setChannelMasterB(boolean status) throws IOException {
		return changeGPIStatus(18, status);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		JFrame frame = new JFrame("NDS GPI Commander");
		frame.setSize(400,200);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel pan =new JPanel();
		JPanel pan2 =new JPanel();
		JPanel pan3 =new JPanel();
		
		JButton bouton1 = new JButton("Next on Master ( A & B )");
		bouton1.addMouseListener(new MouseListener() {			
			public void mouseReleased(MouseEvent arg0) {				
			}			
			public void mousePressed(MouseEvent arg0) {				
			}			
			public void mouseExited(MouseEvent arg0) {				
			}			
			public void mouseEntered(MouseEvent arg0) {				
			}			
			public void mouseClicked(MouseEvent arg0) {															
			}
		});
		
		JButton bouton2 = new JButton("Next on Backup ( A & B )");
		bouton2.addMouseListener(new MouseListener() {			
			public void mouseReleased(MouseEvent arg0) {				
			}			
			public void mousePressed(MouseEvent arg0) {				
			}			
			public void mouseExited(MouseEvent arg0) {				
			}			
			public void mouseEntered(MouseEvent arg0) {				
			}			
			public void mouseClicked(MouseEvent arg0) {													
			}
		});
		
		JButton bouton7 = new JButton("Next on Main & Backup");
		bouton7.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent arg0) {				
			}			
			public void mousePressed(MouseEvent arg0) {				
			}			
			public void mouseExited(MouseEvent arg0) {				
			}			
			public void mouseEntered(MouseEvent arg0) {				
			}			
			public void mouseClicked(MouseEvent arg0) {
				// Because observable.run blocks this thread until Tempo releases the workers, the
				// printed time covers connecting and the ready wait, not the commands the threads
				// send afterwards.
				long start=System.currentTimeMillis();
				Tempo observable = new Tempo();
				// Both hosts share one port, read from the gpi.port system property with 8888 as
				// the default; the hosts come from gpi.host1 and gpi.host2.
				int port = Integer.parseInt(System.getProperty("gpi.port", "8888"));
				// Each thread registers with Tempo in its constructor, before start, so Tempo
				// counts it as not ready until it has connected.
				new gpicommand(System.getProperty("gpi.host1", "172.19.224.72"), port, observable).start();
				new gpicommand(System.getProperty("gpi.host2", "172.19.224.73"), port, observable).start();
				// Runs Tempo on the Swing event thread, so the window does not respond until both
				// clients report ready or the wait limit is reached.
				observable.run();					
				System.out.println("Time "+(System.currentTimeMillis()-start));

			}
		});

		
		pan.add(bouton1);
		pan.add(bouton2);

		pan3.add(bouton7);

		frame.add(pan2, BorderLayout.NORTH);
		frame.add(pan3, BorderLayout.CENTER);
		frame.add(pan, BorderLayout.SOUTH);

		frame.setVisible(true);


	}



	/**
	 * One connection per host; holding each thread until Tempo notifies lets both hosts receive
	 * their commands at nearly the same moment.
	 */
	public static class gpicommand extends Thread implements Observer {

		private final Tempo observable;
		private final String ip;
		private final int port;
		/**
		 * Set to false by update, which ends the 1 ms polling loop in run.
		 */
		private boolean wait=true;
		private NdsGpiCommanderClient ngcc;

		public gpicommand(String ip, int port, Tempo o) {
			this.observable=o;
			observable.addObserver(this);
			this.ip=ip;
			this.port=port;
		}
		
		public void run(){
			try {
				// If connecting fails, the outer catch removes this thread from Tempo so that
				// allIsTrue stops waiting for it.
				ngcc = new NdsGpiCommanderClient(ip, port);
				// Readiness is reported only after the connection exists, so no release is sent
				// while a host is still connecting.
				observable.setStatus(this, true);
				
				System.out.println(System.currentTimeMillis()+" wait "+ip);
				while(wait){
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
				}
				
				System.out.println(System.currentTimeMillis()+" end wait "+ip);
				try {
					
					System.out.println(System.currentTimeMillis()+" "+ip);
					// Per host, pin 16 and then pin 18 go to False, there is a 500 ms pause, and
					// both go back to True; each reply is printed with a timestamp.
					String retour=ngcc.setChannelMasterA(false);
					System.out.println(System.currentTimeMillis()+" "+ip+" -> "+retour);
					retour=ngcc.setChannelMasterB(false);
					System.out.println(System.currentTimeMillis()+" "+ip+" -> "+retour);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
					retour=ngcc.setChannelMasterA(true);
					System.out.println(System.currentTimeMillis()+" "+ip+" -> "+retour);
					retour=ngcc.setChannelMasterB(true);
					System.out.println(System.currentTimeMillis()+" "+ip+" -> "+retour);
					System.out.println(System.currentTimeMillis()+" ENd "+ip);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs whether or not one of the commands failed.
					ngcc.close();
				}


			} catch (IOException e1) {
				// Deregistering lets Tempo.run stop waiting for this host, while the other host is
				// still released.
				observable.deleteObserver(this);
				e1.printStackTrace();
			}		
		}
		/**
		 * Called through Tempo.notifyObservers; both arguments are ignored.
		 */
		public void update(Observable arg0, Object arg1) {			
			this.wait=false;			
		}
	}
	
	public static class Tempo extends Observable implements Runnable{
		/**
		 * Maps each registered observer to its ready flag: false on registration, true after
		 * setStatus.
		 */
		private ConcurrentHashMap< Observer, Boolean> status=new ConcurrentHashMap<Observer, Boolean>();
				
		public void addObserver(Observer o){
			// The entry is added before Observable's own list, so a new observer is already
			// counted as not ready.
			status.put(o, false);
			super.addObserver(o);
		}
		
		public void setStatus(Observer o, boolean s){
			status.put(o, s);
		}
		public void deleteObserver(Observer o){
			status.remove(o);
			super.deleteObserver(o);
		}
		/**
		 * Returns true only when no flag is false, and also when the map is empty, for example
		 * after both connections failed.
		 */
		public boolean allIsTrue(){
			boolean retour=true;
			for(boolean o:status.values()){
				if(o==false) retour=false;
			}
			return retour;
		}
		
		public void run(){
			// Counts 10 ms sleeps and stops at 1000, so the wait ends after about 10 seconds even
			// if a thread never becomes ready.
			int breakSecurity=0;
			while(!this.allIsTrue() && breakSecurity<1000){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {					
				}
				breakSecurity++;
			}			
			System.out.println(System.currentTimeMillis()+" -> Ordre");
			// Without setChanged, Observable.notifyObservers would notify nobody.
			setChanged();
			notifyObservers();
			// Prints how many 10 ms polls passed, for example 35 for about 350 ms.
			System.out.println("BreakSecurity "+breakSecurity);
		}
	}	
}
