package fr.sollafen.hipponet;

import com.google.gson.Gson;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the JSON meeting files published on the Hipponet FTP server.
 *
 * <p>Reliability notes:
 * <ul>
 *   <li>passive mode + configurable control/data timeouts,</li> 
 *   <li>small retry loop ({@value #DEFAULT_MAX_ATTEMPTS} attempts by default),</li> 
 *   <li>each file is streamed into a {@code *.part} file, validated
 *       (size + JSON content), and only then published under
 *       its final name, with the remote timestamp kept on the local file,</li> 
 *   <li>iteration progress ({@link HSCallBackResponseBase#setProgress(double)}) is notified on each percentage.</li> 
 * </ul>
 */
public class HipponetFTPClient implements Runnable {

	private static final Logger _log = LoggerFactory.getLogger(HipponetFTPClient.class);

	private static final int DEFAULT_CONNECT_TIMEOUT_MS = 8_000;
	private static final int DEFAULT_CONTROL_TIMEOUT_MS = 8_000;
	private static final Duration DEFAULT_DATA_TIMEOUT = Duration.ofSeconds(20);
	private static final int DEFAULT_MAX_ATTEMPTS = 3;
	private static final long DEFAULT_RETRY_DELAY_MS = 1_000;
	private static final int BUFFER_SIZE = 8192;
	private static final String PART_SUFFIX = ".part";

	private static final DateTimeFormatter MDTM_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private HSCallBack<HSCallBackResponseBase> _callback;

	private final String _ip;
	private final int _port;
	private final String _user;
	private final String _pass;
	private final String _localDestination; // The file name or the directory where to download
	private final String _filesToDownloadRegex;	// The regex to filter the file name to download
	private final Pattern _filesToDownloadPattern; // The pattern should be compiled only once
	private final String _directory; // The FTP working directory
	private final long _fileNotOlderThan; // Only remote files strictly newer than this timestamp (ms) are downloaded
	private volatile long donwloadedFileTimestamp = 0;

	private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
	private int controlTimeoutMs = DEFAULT_CONTROL_TIMEOUT_MS;
	private Duration dataTimeout = DEFAULT_DATA_TIMEOUT;
	private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
	private long retryDelayMs = DEFAULT_RETRY_DELAY_MS;
	private boolean validateJson = true;
	private boolean keepPartialFileOnFailure = false;

	private final List<HipponetDownload> downloads = Collections.synchronizedList(new ArrayList<HipponetDownload>());

	/**
	 * Builds an FTP client for the Hipponet server.
	 *
	 * @param ip the FTP server address
	 * @param port the FTP server port
	 * @param user the FTP login
	 * @param pass the FTP password (never logged)
	 * @param localDestination an existing folder, or the exact name of the local file when exactly one
	 *        file is expected to be downloaded
	 * @param ftpFolder optional directory containing the files
	 * @param filesToDownloadRegex the Java regular expression matching the remote file names
	 * @param fileNotOlderThan the newest remote modification time already downloaded, in ms
	 * @param callback optional progress and result listener
	 */
	public HipponetFTPClient(String ip, int port, String user, String pass, 
			String localDestination, String ftpFolder, String filesToDownloadRegex, long fileNotOlderThan, HSCallBack<HSCallBackResponseBase> callback) 
					throws SocketException, UnknownHostException {
		this(ip, port, user, pass, localDestination, ftpFolder, filesToDownloadRegex, fileNotOlderThan, callback, true);
	}

	/**
	 * Builds an FTP client working in today's remote folder (yyyyMMdd).
	 *
	 * @param ip the FTP server address
	 * @param port the FTP server port
	 * @param user the FTP login
	 * @param pass the FTP password (never logged)
	 * @param localDestination an existing folder, or the exact name of the local file when exactly one
	 *						file is expected to be downloaded
	 * @param filesToDownloadRegex the Java regular expression matching the remote file names
	 * @param fileNotOlderThan the newest remote modification time already downloaded, in ms
	 * @param callback optional progress and result listener
	 */
	public HipponetFTPClient(String ip, int port, String user, String pass, String localDestination, 
			String filesToDownloadRegex, long fileNotOlderThan, HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
		this(ip, port, user, pass, localDestination, LocalDateTime.now().format(directoryDTF), filesToDownloadRegex, fileNotOlderThan, callback, true);
	}

	/**
	 * Internal constructor used by the public constructors.
	 */
	private HipponetFTPClient(String ip, int port, String user, String pass, String localDestination, String ftpFolder, 
			String filesToDownloadRegex, long fileNotOlderThan, HSCallBack<HSCallBackResponseBase> callback, boolean unused) {

		if (ip == null || ip.trim().isEmpty()) throw new IllegalArgumentException("FTP host is mandatory");
		if (port <= 0 || port > 65535) throw new IllegalArgumentException("Invalid FTP port: " + port);
		if (localDestination == null || localDestination.trim().isEmpty()) throw new IllegalArgumentException("Local destination is mandatory");

		_ip = ip.trim();
		_port = port;
		_user = user == null || user.isEmpty() ? "anonymous" : user;
		_pass = pass == null ? "" : pass;
		_localDestination = localDestination;
		_filesToDownloadRegex = filesToDownloadRegex == null || filesToDownloadRegex.isEmpty() ? ".*" : filesToDownloadRegex;
		_directory = ftpFolder;
		_callback = callback;
		_fileNotOlderThan = fileNotOlderThan;

		try {
			_filesToDownloadPattern = Pattern.compile(_filesToDownloadRegex);
		} catch (PatternSyntaxException ex) {
			throw new IllegalArgumentException("Invalid files to download regex: " + _filesToDownloadRegex, ex);
		}

		donwloadedFileTimestamp = fileNotOlderThan;
	}

	// The remote day folders use a yyyyMMdd date format
	private static DateTimeFormatter directoryDTF = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static DateTimeFormatter directoryDTF2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	public static DateTimeFormatter getDirectoryFormatter(){
		return directoryDTF;
	};
	public static DateTimeFormatter getDateFormatter(){
		return directoryDTF2;
	};

	/**
	 * Runs the download workflow synchronously.
	 *
	 * <p>The method notifies {@link HSCallBack#onStart(HSCallBackResponseBase)} first, then one of
	 * {@link HSCallBack#onSuccess(HSCallBackResponseBase)} or {@link HSCallBack#onFail(HSCallBackResponseBase)}.</p>
	 *
	 */
	@Override
	public void run() {
		HSCallBackResponseBase response = new HSCallBackResponseBase(this);

		downloads.clear();
		notifyStart(response);

		String lastError = null;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			try {
				runOnce(response);

				_log.info("{} - {} fichier(s) téléchargé(s) depuis {}/{}",
						_ip, downloads.size(), _ip, _directory);

				notifySuccess(response);
				return;

			} catch (MissingDirectoryException ex) {
				// The daily folder may not be published yet; a retry would not help
				lastError = ex.getMessage();
				_log.warn("{} - {}", _ip, lastError);
				break;

			} catch (Exception ex) {
				// a socket timeout is an InterruptedIOException too, but a failed pass like any other
				if (ex instanceof InterruptedIOException && !(ex instanceof SocketTimeoutException)) {
					Thread.currentThread().interrupt();
					lastError = "Interrupted";
					break;
				}
				lastError = describe(ex);
				if (attempt < maxAttempts) {
					_log.warn("{} - tentative {}/{} échouée : {}", _ip, attempt, maxAttempts, lastError);
					if (!sleepBeforeRetry(attempt)) break; // interrupted
				} else {
					_log.error("{} - échec après {} tentative(s) : {}", _ip, maxAttempts, lastError);
				}
			}
		}

		response.setFailReason(lastError == null ? "Download failed" : lastError);
		notifyFail(response);
	}

	/** A single connect/list/download pass ; any exception aborts the whole pass. */
	private void runOnce(HSCallBackResponseBase response) throws Exception {
		downloads.clear(); // a retry downloads the files of the failed pass again
		org.apache.commons.net.ftp.FTPClient ftpClient = openConnection();

		try {
			// A missing day folder aborts the run without retry.
			if (_directory != null && !_directory.isEmpty() && !ftpClient.changeWorkingDirectory(_directory)) {
				throw new MissingDirectoryException("Day directory doesn't exist: " + _directory + " (" + replyOf(ftpClient) + ")");
			}

			FTPFile[] list = ftpClient.listFiles();
			if (list == null) {
				throw new IOException("Can't list " + _directory + " (" + replyOf(ftpClient) + ")");
			}

			List<RemoteFile> candidates = selectCandidates(ftpClient, list);

			if (candidates.isEmpty()){
				_log.debug("{} - aucun fichier plus récent que {} ne correspond à '{}'", _ip, _fileNotOlderThan, _filesToDownloadRegex);
				return;
			}

			File destination = new File(_localDestination);
			boolean toFolder = destination.isDirectory();
			List<RemoteFile> toDownload = candidates;

			if (!toFolder && candidates.size() > 1) {
				// One local file can hold one meeting ; with several matches we keep the newest one only
				toDownload = Collections.singletonList(candidates.get(0));
				List<String> ignored = new ArrayList<>();
				for (int i = 1; i < candidates.size(); i++) ignored.add(candidates.get(i).name);
				_log.warn("{} - {} fichiers correspondent à '{}' pour une destination fichier unique ; "
						+ "seul le plus récent ({}) est retenu, ignorés : {}",
						_ip, candidates.size(), _filesToDownloadRegex, toDownload.get(0).name, ignored);
			}

			for (RemoteFile remote : toDownload) {
				if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Interrupted before downloading " + remote.name);

				File target = toFolder ? new File(destination, safeName(remote.name)) : destination;

				HipponetDownload done = download(ftpClient, remote, target, response);
				downloads.add(done);

				if(remote.timestamp > donwloadedFileTimestamp) setDonwloadedFileTimestamp(remote.timestamp);
			}
		} finally {
			closeQuietly(ftpClient);
		}
	}

	/** Keeps only the matching regular files newer than the provided timestamp, newest first. */
	private List<RemoteFile> selectCandidates(org.apache.commons.net.ftp.FTPClient ftpClient, FTPFile[] list) {
		List<RemoteFile> candidates = new ArrayList<>();

		for (FTPFile f : list) {
			if (f == null || f.getName() == null || !f.isFile()) continue;	// Skip folder, symlinks, etc...

			Matcher m = _filesToDownloadPattern.matcher(f.getName());
			if (!m.matches()) continue;

			long timestamp = remoteTimestamp(ftpClient, f);
			if (timestamp <= _fileNotOlderThan) {
				_log.trace("{} - {} ignoré (timestamp {} <= {})", _ip, f.getName(), timestamp, _fileNotOlderThan);
				continue;
			}

			candidates.add(new RemoteFile(f.getName(), f.getSize(), timestamp));
		}

		Collections.sort(candidates, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile a, RemoteFile b) {
				int byTime = Long.compare(b.timestamp, a.timestamp);
				return byTime != 0 ? byTime : a.name.compareTo(b.name);
			}
		});

		return candidates;
	}

	/** Best timestamp source : MDTM (UTC) with the listing timestamp as fallback. */
	private long remoteTimestamp(org.apache.commons.net.ftp.FTPClient ftpClient, FTPFile file) {
		try {
			String mdtm = ftpClient.getModificationTime(file.getName());
			if (mdtm != null) {
				String value = mdtm.trim();
				int dot = value.indexOf('.');
				if (dot > 0) value = value.substring(0, dot);
				if (value.length() >= 14) {
					return LocalDateTime.parse(value.substring(0, 14), MDTM_FORMAT)
							.toInstant(ZoneOffset.UTC).toEpochMilli();
				}
			}
		} catch (IOException | java.time.format.DateTimeParseException ex) {
			_log.debug("{} - MDTM indisponible pour {} : {}", _ip, file.getName(), ex.getMessage());
		}

		return file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis();
	}

	/** Downloads one file, validates it, then atomically publishes it under {@code target}. */
	private HipponetDownload download(org.apache.commons.net.ftp.FTPClient ftpClient, RemoteFile remote, File target, HSCallBackResponseBase response) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Can't create local directory " + parent);
		}

		File partFile = new File(parent, target.getName() + PART_SUFFIX);
		long expectedSize = remoteSize(ftpClient, remote);
		boolean published = false;

		try {
			// Data is streamed directly into the .part file.
			InputStream inputStream = ftpClient.retrieveFileStream(remote.name);

			if (inputStream == null) {
				throw new IOException("Can't retrieve " + remote.name + " on " + _ip + " (" + replyOf(ftpClient) + ")");
			}

			long transferred;
			try {
				transferred = copy(inputStream, partFile, expectedSize, response);
			} finally {
				closeQuietly(inputStream);
			}

			// After a stream retrieval the transfer must be acknowledged by completePendingCommand()
			if (!ftpClient.completePendingCommand() || !FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new IOException("Transfer of " + remote.name + " not acknowledged (" + replyOf(ftpClient) + ")");
			}

			long actual = partFile.length();
			if (actual != transferred) {
				throw new IOException("Local size mismatch for " + remote.name + ": wrote "
						+ transferred + " bytes but file holds " + actual);
			}
			if (expectedSize > 0 && actual != expectedSize) {
				throw new IOException("Incomplete download of " + remote.name + ": got " + actual
						+ " bytes, expected " + expectedSize);
			}

			// Content validation happens on the .part file, before the file takes its final name.
			HipponetModelJSON model = null;
			if (validateJson) model = parseAndValidate(partFile, remote.name);

			publish(partFile, target);
			published = true;

			if (remote.timestamp > 0 && !target.setLastModified(remote.timestamp)) {
				_log.debug("{} - impossible d'appliquer la date distante sur {}", _ip, target);
			}

			_log.info("{} - {} téléchargé ({} octets) vers {}", _ip, remote.name, actual, target);
			return new HipponetDownload(remote.name, target, actual, remote.timestamp, model);
		} finally {
			if (!published) cleanupPartFile(partFile);
		}
	}

	/** Streams bytes with progress notifications, returning the exact number of written bytes. */
	private long copy(InputStream inputStream, File partFile, long expectedSize, HSCallBackResponseBase response) throws IOException {
		byte[] bytesArray = new byte[BUFFER_SIZE];
		long totalread = 0;
		double lastReportedProgress = -1;

		FileOutputStream fileOutputStream = new FileOutputStream(partFile);
		OutputStream outputStream = new BufferedOutputStream(fileOutputStream);
		try {
			int bytesRead;
			while ((bytesRead = inputStream.read(bytesArray)) != -1) {
				if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download interrupted");

				outputStream.write(bytesArray, 0, bytesRead);
				totalread += bytesRead;

				if (expectedSize > 0 && totalread > expectedSize) {
					throw new IOException("Server sent more bytes than announced (" + totalread
							+ " > " + expectedSize + ")");
				}

				if (expectedSize > 0) {
					double progress = Math.ceil(totalread * 100.0 / expectedSize);
					if (progress > lastReportedProgress) {
						lastReportedProgress = progress;
						response.setProgress(progress);
						notifyProgress(response);
					}
				}
			}

			outputStream.flush();
			fileOutputStream.getFD().sync();
		} finally {
			closeQuietly(outputStream);
		}

		return totalread;
	}

	/** Asks the FTP server for the file size ; falls back to the listing size when unavailable. */
	private long remoteSize(org.apache.commons.net.ftp.FTPClient ftpClient, RemoteFile remote) {
		try {
			if (ftpClient.sendCommand("SIZE", remote.name) == FTPReply.FILE_STATUS) {
				String[] parts = ftpClient.getReplyString().trim().split("\\s+");
				if (parts.length >= 2) {
					try {
						return Long.parseLong(parts[1]);
					} catch (NumberFormatException ignored) {
						// Non-numeric SIZE answer: listing size fallback.
					}
				}
			}
		} catch (IOException ex) {
			_log.debug("{} - SIZE indisponible pour {} : {}", _ip, remote.name, ex.getMessage());
		}
		return remote.size;
	}

	/** Parses the downloaded file and rejects anything that is not a usable Hipponet meeting. */
	private HipponetModelJSON parseAndValidate(File file, String remoteName) throws IOException {
		HipponetModelJSON model;
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			model = new Gson().fromJson(reader, HipponetModelJSON.class);
		} catch (com.google.gson.JsonSyntaxException | com.google.gson.JsonIOException ex) {
			throw new IOException("Invalid JSON in " + remoteName + " : " + describe(ex), ex);
		}

		if (model == null || model.getMeeting() == null) {
			throw new IOException("No meeting in " + remoteName);
		}

		HipponetMeeting meeting = model.getMeeting();

		if (meeting.getRaces() == null) {
			_log.warn("{} - {} ne contient aucune course", _ip, remoteName);
		}

		if (isBlank(meeting.getId()) && isBlank(meeting.getSic())) {
			_log.warn("{} - {} n'a ni id ni sic", _ip, remoteName);
		}

		_log.debug("{} - {} : réunion {} à {} ({} course(s))", _ip, remoteName, meeting.getId(), 
				meeting.getTrackName(), meeting.getRaces() == null ? 0 : meeting.getRaces().length);

		return model;
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** Connects, logs in and switches to binary mode ; disconnects on any failure. */
	private org.apache.commons.net.ftp.FTPClient openConnection() throws IOException {
		org.apache.commons.net.ftp.FTPClient ftpClient = new org.apache.commons.net.ftp.FTPClient();

		ftpClient.setControlEncoding("UTF-8");
		ftpClient.setCharset(StandardCharsets.UTF_8);
		ftpClient.setConnectTimeout(connectTimeoutMs);
		ftpClient.setDefaultTimeout(connectTimeoutMs);

		try {
			ftpClient.connect(_ip, _port);

			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new IOException("Connection refused by " + _ip + ":" + _port + " (" + replyOf(ftpClient) + ")");
			}

			ftpClient.setSoTimeout(controlTimeoutMs);
			ftpClient.setDataTimeout(dataTimeout);

			if (!ftpClient.login(_user, _pass)) {
				throw new IOException("FTP login refused on " + _ip + " for user " + _user + " (" + replyOf(ftpClient) + ")");
			}

			ftpClient.enterLocalPassiveMode();

			if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new IOException("Can't switch " + _ip + " to binary mode (" + replyOf(ftpClient) + ")");
			}

			return ftpClient;
		} catch (IOException ex) {
			hardDisconnect(ftpClient);
			throw ex;
		}
	}

	private void closeQuietly(org.apache.commons.net.ftp.FTPClient ftpClient) {
		try {
			if (ftpClient.isConnected()) ftpClient.logout();
		} catch (IOException ex) {
			_log.debug("{} - logout échoué : {}", _ip, ex.getMessage());
		} finally {
			hardDisconnect(ftpClient);
		}
	}

	private void hardDisconnect(org.apache.commons.net.ftp.FTPClient ftpClient) {
		try {
			if (ftpClient.isConnected()) ftpClient.disconnect();
		} catch (IOException ex) {
			_log.debug("{} - disconnect échoué : {}", _ip, ex.getMessage());
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ex) {
			_log.debug("Fermeture de flux échouée : {}", ex.getMessage()); 
		}
	}

	/** Strips any folder part from a remote file name. */
	private static String safeName(String remoteName) throws IOException {
		String name = new File(remoteName).getName();
		if (name.isEmpty() || ".".equals(name) || "..".equals(name)) throw new IOException("Invalid remote file name: " + remoteName);
		return name;
	}

	/** Moves the validated {@code .part} file to its final location, replacing older content atomically when possible. */
	private void publish(File partFile, File target) throws IOException {
		try {
			Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ex) {
			_log.debug("Déplacement atomique impossible vers {}, repli sur un déplacement simple", target);
			Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void cleanupPartFile(File partFile) {
		if (partFile == null || keepPartialFileOnFailure || !partFile.isFile()) return;
		if (!partFile.delete()) {
			_log.warn("Impossible de supprimer le fichier partiel {}", partFile);
		}
	}

	/** Waits a growing delay between attempts ; returns false when interrupted. */
	private boolean sleepBeforeRetry(int attempt) {
		try {
			Thread.sleep(retryDelayMs * attempt);
			return true;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static String replyOf(org.apache.commons.net.ftp.FTPClient ftpClient) {
		String reply = ftpClient.getReplyString();
		return reply == null ? "no reply" : reply.trim();
	}

	private static String describe(Throwable ex) {
		String message = ex.getMessage();
		return message == null || message.isEmpty() ? ex.getClass().getSimpleName() : message;
	}

	private void notifyStart(HSCallBackResponseBase response) {
		if (_callback == null) return;
		try {
			_callback.onStart(response);
		} catch (RuntimeException ex) {
			_log.warn("onStart callback threw", ex);
		}
	}

	private void notifyProgress(HSCallBackResponseBase response) {
		if (_callback == null) return;
		try {
			_callback.onProgress(response);
		} catch (RuntimeException ex) {
			_log.warn("onProgress callback threw", ex);
		}
	}

	private void notifySuccess(HSCallBackResponseBase response) {
		if (_callback == null) return;
		try {
			_callback.onSuccess(response);
		} catch (RuntimeException ex) {
			_log.warn("onSuccess callback threw", ex);
		}
	}

	private void notifyFail(HSCallBackResponseBase response) {
		if (_callback == null) return;
		try {
			_callback.onFail(response);
		} catch (RuntimeException ex) {
			_log.warn("onFail callback threw", ex);
		}
	}

	/** Retrying cannot solve a daily folder which does not exist yet. */
	private static final class MissingDirectoryException extends IOException {
		private static final long serialVersionUID = 1L;

		MissingDirectoryException(String message) {
			super(message);
		}
	}

	private static final class RemoteFile {
		private final String name; private final long size; private final long timestamp;

		RemoteFile(String name, long size, long timestamp) {
			this.name = name; this.size = size; this.timestamp = timestamp;
		}
	}

	/** One downloaded file with its parsed content. */
	public static final class HipponetDownload {
		private final String remoteName; private final File localFile; private final long size; private final long timestamp; 
		private final HipponetModelJSON model;

		HipponetDownload(String remoteName, File localFile, long size, long timestamp, HipponetModelJSON model) {
			this.remoteName = remoteName; this.localFile = localFile; this.size = size;
			this.timestamp = timestamp; this.model = model;
		}

		public String getRemoteName() { return remoteName; }
		public File getLocalFile() { return localFile; }
		public long getSize() { return size; }
		public long getTimestamp() { return timestamp; }
		public HipponetModelJSON getModel() { return model; }
		public HipponetMeeting getMeeting() { return model == null ? null : model.getMeeting(); }

		@Override
		public String toString() { return remoteName + " -> " + localFile + " (" + size + " o)"; }
	}

	/** Files downloaded during the last run. */
	public List<HipponetDownload> getDownloads() {
		return Collections.unmodifiableList(new ArrayList<>(downloads));
	}

	/** Newest remote modification time downloaded so far, in ms. */
	public long getDonwloadedFileTimestamp() {
		return donwloadedFileTimestamp;
	}
	public void setDonwloadedFileTimestamp(long donwloadedFileTimestamp) {
		this.donwloadedFileTimestamp = donwloadedFileTimestamp;
	}
	public long getDownloadedFileTimestamp() {
		return donwloadedFileTimestamp;
	}

	public String getIp() { return _ip; }
	public int getPort() { return _port; }
	public String getDirectory() { return _directory; }
	public String getLocalDestination() { return _localDestination; }
	public String getFilesToDownloadRegex() { return _filesToDownloadRegex; }

	/** Socket connection timeout, in milliseconds (default {@value #DEFAULT_CONNECT_TIMEOUT_MS}). */
	public int getConnectTimeoutMs() { return connectTimeoutMs; }
	public void setConnectTimeoutMs(int connectTimeoutMs) { 
		if (connectTimeoutMs <= 0) throw new IllegalArgumentException("Connect timeout must be > 0"); 
		this.connectTimeoutMs = connectTimeoutMs; 
	}

	/** Control connection timeout, in milliseconds (default {@value #DEFAULT_CONTROL_TIMEOUT_MS}). */
	public int getControlTimeoutMs() { return controlTimeoutMs; }
	public void setControlTimeoutMs(int controlTimeoutMs) { 
		if (controlTimeoutMs <= 0) throw new IllegalArgumentException("Control timeout must be > 0"); 
		this.controlTimeoutMs = controlTimeoutMs; 
	}

	/** Data connection timeout (default 20 seconds). */
	public Duration getDataTimeout() { return dataTimeout; }
	public void setDataTimeout(Duration dataTimeout) { 
		if (dataTimeout == null || dataTimeout.isNegative() || dataTimeout.isZero()) throw new IllegalArgumentException("Data timeout must be > 0"); 
		this.dataTimeout = dataTimeout; 
	}

	/** Number of download attempts (default {@value #DEFAULT_MAX_ATTEMPTS}, 1 disables retries). */
	public int getMaxAttempts() { return maxAttempts; }
	public void setMaxAttempts(int maxAttempts) { 
		if (maxAttempts < 1) throw new IllegalArgumentException("Max attempts must be >= 1"); 
		this.maxAttempts = maxAttempts; 
	}

	/** Delay multiplied by the attempt number before retrying, in ms (default {@value #DEFAULT_RETRY_DELAY_MS}). */
	public long getRetryDelayMs() { return retryDelayMs; }
	public void setRetryDelayMs(long retryDelayMs) { 
		if (retryDelayMs < 0) throw new IllegalArgumentException("Retry delay must be >= 0"); 
		this.retryDelayMs = retryDelayMs; 
	}

	/** Whether downloaded content must parse as a Hipponet meeting (default true). */
	public boolean isValidateJson() { return validateJson; }
	public void setValidateJson(boolean validateJson) { this.validateJson = validateJson; }

	/** Keeps the <i>.part</i> file on failure instead of deleting it (default false). */
	public boolean isKeepPartialFileOnFailure() { return keepPartialFileOnFailure; }
	public void setKeepPartialFileOnFailure(boolean keepPartialFileOnFailure) { this.keepPartialFileOnFailure = keepPartialFileOnFailure; }

	public HSCallBack<HSCallBackResponseBase> getCallback() { return _callback; }
	public void setCallback(HSCallBack<HSCallBackResponseBase> callback) { _callback = callback; }

	/**
	 * Manual smoke test, requires network access and <i>HIPPONET_PASS</i> in the environment.
	 *
	 * Arguments:
	 *   1. download destination folder (default: {@code /Users/someone/Developments/HipponetData/})
	 *   2. remote folder, formatted YYYYMMDD (default: tomorrow's Hipponet folder)
	 */
	public static void main(String[] args) throws SocketException, UnknownHostException {
		String localDir = args.length > 0 ? args[0] : "/Users/someone/Developments/HipponetData/";
		String directory = args.length > 1 ? args[1] : LocalDateTime.now().plusDays(1).format(directoryDTF);
		String pass = System.getenv("HIPPONET_PASS");

		if (pass == null || pass.isEmpty()) {
			System.err.println("Renseigner le mot de passe dans HIPPONET_PASS");
			return;
		}

		File dir = new File(localDir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			System.err.println("Impossible de créer " + localDir);
			return;
		}

		HipponetFTPClient client = new HipponetFTPClient(System.getProperty("hipponet.host", "ftp.racedata.example"), Integer.parseInt(System.getProperty("hipponet.port", "21")), "ftp-user", pass,
				localDir, directory, directory + ".*\\.json", 0, new HSCallBack<HSCallBackResponseBase>() {
					public void onStart(HSCallBackResponseBase r) { System.out.println("Début du téléchargement"); }
					public void onProgress(HSCallBackResponseBase r) { }
					public void onSuccess(HSCallBackResponseBase r) { System.out.println("Téléchargement terminé"); }
					public void onFail(HSCallBackResponseBase r) { System.out.println("Échec : " + r.getFailReason()); }
				});

		client.run();

		for (HipponetDownload download : client.getDownloads()) {
			HipponetMeeting meeting = download.getMeeting();
			if (meeting == null) continue;

			System.out.println("R" + meeting.getNumber() + " - " + meeting.getTrackName() + " " + meeting.getDateTime()
					+ (meeting.isCancelled() ? "  [ANNULÉE]" : ""));

			for (HipponetRace race : meeting.getRacesOrEmpty()) {
				System.out.println("\tR" + meeting.getNumber() + "C" + race.getNumber() + "\t"
						+ race.getSpecialty() + "\t" + race.getDiscipline()
						+ "\t" + race.getDistance() + "\t" + race.getShortName());
			}
		}
	}
}
