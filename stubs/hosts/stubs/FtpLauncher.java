/*
 * Launcher of Apache FtpServer (org.apache.ftpserver:ftpserver-core) playing the FTP servers the tools talk to
 * (guichet exports, uploads, Hipponet, HyperDeck media): 127.0.0.1, passive mode, one user with a password and
 * anonymous access, both writing over the root folder given.
 * Run: java -cp "target/test-classes:target/classes:target/lib/*" stubs.FtpLauncher PORT ROOT [USER PASSWORD]
 */
package stubs;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpLauncher {
	private final FtpServer server;

	public FtpLauncher(int port, File root, String user, String password) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String[] account : new String[][] { { user, password }, { "anonymous", null } }) {
			BaseUser u = new BaseUser();
			u.setName(account[0]);
			u.setPassword(account[1]);
			u.setHomeDirectory(root.getAbsolutePath());
			u.setAuthorities(List.<Authority>of(new WritePermission()));
			users.save(u);
		}
		serverFactory.setUserManager(users);
		server = serverFactory.createServer();
		server.start();
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		new FtpLauncher(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "ftp-user",
				args.length > 3 ? args[3] : "ftp-pass");
		System.out.println("FtpLauncher listening on 127.0.0.1:" + args[0] + " over " + args[1]);
	}
}
