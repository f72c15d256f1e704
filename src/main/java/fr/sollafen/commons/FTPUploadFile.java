/*
 * Uploads one local file to an FTP server on its own thread and reports the outcome through an
 * HSCallBack. run connects, logs in, and switches to passive binary mode. It prints the names in
 * the remote working directory, then copies the file through the stream returned by
 * storeFileStream, calling onProgress after every chunk. A single HSCallBackResponseBase is reused
 * for every progress, success and failure call, so the callback always receives the same object
 * with updated values. The session is logged out and closed in the finally block whether the
 * upload worked or not, and main is a standalone launcher whose host, port and local file come
 * from system properties.
 */
package fr.sollafen.commons;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPUploadFile implements Runnable {

    /**
     * Defaults only: the constructor overwrites all six of these fields.
     */
    String _ip = "192.168.10.10";
    int _port = 21;
    String _user = "anonymous";
    String _pass = "anonymous";
    String _localFile = "";
    String _remoteFile = "";
    private HSCallBack<HSCallBackResponseBase> _callback;

    public FTPUploadFile(String ip, int port, String user, String pass, String localFile, String remoteFile, HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
        _ip = ip;
        _port = port;
        _user = user;
        _pass = pass;
        _localFile = localFile;
        _remoteFile = remoteFile;
        _callback = callback;
    }

    public static void main(String[] args) throws SocketException, UnknownHostException {
        // The upload runs on a new thread, so main returns at once and the callbacks print from
        // that thread.
        new Thread(new FTPUploadFile(System.getProperty("ftpupload.host", "192.168.10.10"), Integer.parseInt(System.getProperty("ftpupload.port", "21")), "anonymous", "anonymous", System.getProperty("ftpupload.file", "/Users/devuser/Documents/DevelopmentsDrive/Workspace/sample-project/src/210331_SPOT1_JOUONSRESPONSABLE_PAD.mp4"), "1/210331_SPOT1_JOUONSRESPONSABLE_PAD.mp4", new HSCallBack<HSCallBackResponseBase>() {
            @Override
            public void onSuccess(HSCallBackResponseBase response) {
                System.out.println("############ Success FTP Upload");
            }

            @Override
            public void onFail(HSCallBackResponseBase response) {
                System.out.println("############ FAIL FTP Upload");
            }

            @Override
            public void onProgress(HSCallBackResponseBase response) {
                System.out.println("CallBack Progress : " + response.getProgress());
            }

            @Override
            public void onStart(HSCallBackResponseBase response) {
                System.out.println("############ FTP Start");
            }
        })).start();
    }

    @Override
    public void run() {

        HSCallBackResponseBase response = new HSCallBackResponseBase(this);
        FTPClient ftpClient = new FTPClient();
        try {

            // The 4000 ms limit covers only opening the control connection; later replies and
            // transfers use the client's other timeouts.
            ftpClient.setConnectTimeout(4000);
            ftpClient.connect(_ip, _port);
            ftpClient.login(_user, _pass);
            // Passive mode is set after connect because each new connection puts the client back
            // in active mode. In passive mode the client opens the data connection itself.
            ftpClient.enterLocalPassiveMode();
            // Binary type stops ASCII line-ending translation, so the remote file gets exactly the
            // local bytes.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            FTPFile[] list = ftpClient.listFiles();
            for (FTPFile f : list) {
                System.out.println(f.getName());
            }

            // Upload through an OutputStream to report progress
            File localFile = new File(_localFile);
            InputStream inputStream = new FileInputStream(localFile);

            System.out.println("Start uploading second file " + localFile.getName());
            // The remote name is resolved against the server's current directory after login.
            OutputStream outputStream = ftpClient.storeFileStream(_remoteFile);
            byte[] bytesIn = new byte[4096];
            int read = 0;
            int totalread = 0;
            long fileSize = localFile.length();
            while ((read = inputStream.read(bytesIn)) != -1) {
                outputStream.write(bytesIn, 0, read);
                totalread += read;
                // Progress is a whole percentage because totalread is widened to long before the
                // integer division. For example, 2048 of 8192 bytes gives 204800 / 8192 = 25,
                // which becomes 25.0 after the multiplication by 1.0.
                response.setProgress((((totalread * 100L) / fileSize) * 1.0));
                _callback.onProgress(response);
            }

            // Both streams are closed before completePendingCommand because the server sends the
            // transfer's final reply only once the data connection is closed.
            inputStream.close();
            outputStream.close();

            boolean completed = ftpClient.completePendingCommand();
            if (completed) {
                System.out.println("The second file is uploaded successfully.");
                _callback.onSuccess(response);
            } else {
                // The server's last reply text becomes the failure reason.
                response.setFailReason(ftpClient.getReplyString());
                _callback.onFail(response);
            }

        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            // Any exception, such as a refused connection or a missing local file, ends here, with
            // the full exception text as the reason.
            response.setFailReason(Tools.exceptionToString(ex));
            _callback.onFail(response);
        } finally {
            try {
                // Logout runs only when a connection was made. A failure during logout or
                // disconnect is printed and never reaches the callback.
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }
}
