/*
 * Runs the same TLS exchange as NdsClientTester once and reports through the exit code: 0 when
 * every step passes, 1 when a reply contains TYPE=MSG, 2 when connecting fails or any exception is
 * thrown. It does not check for TYPE=AUTH before sending the AUTH frame.
 */
package fr.fenvavio.com.socket;

public class SimpleSSLClient {
	public static void main(String[] args) {
		
		SSLClient sslc = new SSLClient();
		try {
			
			if(!sslc.connect(null, null, null, args[0], Integer.parseInt(args[1]), 30*1000, true)) {
				System.out.println("Impossible de se connecter");
				System.exit(2);
			}
			
			String read = sslc.read(10*1000);
			sslc.write("SOT\";\"TYPE=32\";\"EOT");
			
			read = sslc.read(10*1000);
			sslc.write("SOT\";\"TYPE=AUTH\";\"MACADDRESS=UUID_NDS_TESTER\";\"PREVIOUSVIEWSSTATES=\";\"SCREENHEIGHT=1080\";\"SCREENWIDTH=1920\";\"IPADDRESS=127.0.0.1\";\"HOSTNAME=NDS_TEST_CLIENT\";\"ALLMACADDRESS=UUID_NDS_TESTER\";\"MODEL=NDS_TEST\";\"TIMEZONE=Europe/Paris\";\"USERNAME=\";\"PASSWORD=\";\"EOT\n");
			
			read = sslc.read(10*1000);
			
			if(read.contains("TYPE=MSG")) {
				System.out.println("Message de retour invalid - verifier NAS");
				System.exit(1);
			}
			
			read = sslc.read(10*1000);
			
			if(read.contains("TYPE=MSG")) {
				System.out.println("Message de retour invalid - verifier NAS");
				System.exit(1);
			}
			
			// This last reply is read but not inspected; only a read that throws changes the
			// outcome.
			read = sslc.read(10*1000);
			
			System.out.println("Test du service NDS OK");
			
			sslc.close();
			
			System.exit(0);
			
		}catch(Exception e) {
			System.out.println("Erreur : " + e.getMessage());
			System.exit(2);
		}
	}
}
