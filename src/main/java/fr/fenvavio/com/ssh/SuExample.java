/*
 * Logs in over SSH as one account and opens an interactive shell. It then drives that shell
 * through a pipe to switch to a second account with su. Bytes written to commandIO reach the
 * remote shell as typed input, while the channel's output and error streams are polled once a
 * second. When the collected output contains the password prompt text, the second password is sent
 * and whoami runs in the new shell. Both shells are then exited, and the remaining output is
 * printed until the stream ends, after which everything is closed.
 */
package fr.fenvavio.com.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class SuExample {

	public static void main(String[] arg) throws Exception {
	    JSch jsch = new JSch();
	    // Host keys are checked against the user's known_hosts file; with StrictHostKeyChecking
	    // set to yes below, connecting to a host not listed there fails.
	    jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
	    
	    String host = System.getProperty("ssh.host", "host");
	    
	    String user1 = "user1";
	    String password1 = "XXXXXXX";
	    
	    String user2 = "user2";
	    String password2 = "YYYYYYY";
	    
	    // The port comes from the ssh.port system property, defaulting to 22; a non-numeric value
	    // makes parseInt throw before any connection is attempted.
	    Session session = jsch.getSession(user1, host, Integer.parseInt(System.getProperty("ssh.port", "22")));
	    session.setConfig("StrictHostKeyChecking", "yes");
	    session.setPassword(password1);
	    session.connect();
	    
	    Channel channel = session.openChannel("shell");
	    
	    PipedOutputStream commandIO = new PipedOutputStream();
	    
	    // The pipe is attached with setInputStream before channel.connect, so everything later
	    // written to commandIO is delivered to the remote shell.
	    InputStream sessionInput = new PipedInputStream(commandIO);
	    channel.setInputStream(sessionInput);
	    
	    InputStream sessionOutput = channel.getInputStream();
	    InputStream sessionError = channel.getExtInputStream();
	    channel.connect();
	    
	    String command = "su - " + user2 + "\n";
	    commandIO.write(command.getBytes());
	    commandIO.flush();
	    
	    int i;
	    byte[] tmp = new byte[1024];
	    
	    String stdOut = "";
	    
	    while (true) {
	        // Each stream is read only when available() reports bytes, so this polling loop never
	        // blocks on an idle stream.
	        if (sessionError.available() > 0) {
	      	    // Error output is read only to drain it; its bytes are neither kept nor shown.
	      	    i = sessionError.read(tmp, 0, tmp.length);
	      	    if (i < 0) {
	      	        System.err.println("input stream closed\tearlier than expected");
	      	        System.exit(1);
	      	    }
	        }
	        if (sessionOutput.available() > 0) {
	            i = sessionOutput.read(tmp, 0, tmp.length);
	            
	            if (i < 0) {
	      	        System.err.println("input stream closed earlier than expected");
	      	        System.exit(1);
	            }
	      	    // Output accumulates across iterations, so a prompt split over two reads is still
	      	    // matched.
	      	    stdOut += new String(tmp, 0, i);
	        }
	        // Matches the su prompt whether it starts with "P" or "p"
	        if (stdOut.contains("assword")) {
	            command = password2 + "\n";
        		commandIO.write(command.getBytes());
        		commandIO.flush();
        		// su discards what is typed before the new shell starts: let it start first
        		Thread.sleep(2000);
        		commandIO.write("whoami\n".getBytes());
        		commandIO.flush();
        		
        		// These are queued together: the first exit leaves the su shell, the next whoami
        		// runs as the login user, and the last exit ends the login shell.
        		commandIO.write("exit\n".getBytes());
        		commandIO.write("whoami\n".getBytes());
        		commandIO.write("exit\n".getBytes());
        		
        		// This read blocks and returns -1 only once the channel's output ends, which
        		// happens after the final exit.
        		while ((i = sessionOutput.read(tmp, 0, tmp.length)) != -1) {
        			System.out.println(new String(tmp, 0, i));
        	    }
	
                commandIO.close();
        	    sessionInput.close();
        	    channel.disconnect();
        	    session.disconnect();
        	    return;
	        }
	        
	        // Polls once a second until the prompt text appears; if it never does, the loop does
	        // not end.
	        Thread.sleep(1000);
	    }
	}
}
