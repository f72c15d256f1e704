/*
 * Lists matching recordings on a HyperDeck's FTP server and downloads one file at a time into a
 * local file, with retries, resume and integrity checks. listFiles opens a connection, enters each
 * directory at the FTP root and keeps the regular files whose whole name matches the configured
 * regex. download runs a retry loop around attemptDownload. Each attempt stats the remote file,
 * picks a resume offset from a leftover ".part" file, streams into it through copy, checks size
 * and an optional server MD5, then moves the part file onto the final name. Every connection comes
 * from openConnection and is released through closeQuietly or hardDisconnect; the volatile
 * cancelRequested flag links cancel() to the running download, and runtime exceptions thrown by
 * callbacks are logged instead of propagating.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client FTP (Apache commons-net) pour HyperDeck Studio.
 * Rôle : lister les fichiers et les telecharger de maniere robuste.
 * Utilisation : appeler listFiles() puis download(file, callBack).
 */
public class HyperDeckStudioFTPClient {

	private static final Logger _log = LoggerFactory.getLogger(HyperDeckStudioFTPClient.class);

	/** Port FTP par défaut */
	public static final int DEFAULT_PORT = 21;
	/** Taille de buffer de téléchargement par défaut */
	public static final int DEFAULT_BUFFER_SIZE = 4096;

	/* ------------------------------ Valeurs par défaut configurables ------------------------------ */

	private static final int DEFAULT_CONNECT_TIMEOUT_MS = 4000;
	/**
	 * Socket timeout for the control connection, applied once connected; before that, the connect
	 * timeout also serves as the default socket timeout.
	 */
	private static final int DEFAULT_CONTROL_TIMEOUT_MS = 4000;
	/**
	 * Data-connection timeouts are separate for listings and for file transfers, and each is
	 * chosen when openConnection is called.
	 */
	private static final Duration DEFAULT_LIST_DATA_TIMEOUT = Duration.ofSeconds(4);
	private static final Duration DEFAULT_DOWNLOAD_DATA_TIMEOUT = Duration.ofSeconds(30);
	/**
	 * Counts include the first attempt: with 3 attempts and a 1000 ms base delay, the waits
	 * between attempts are 1 s, then 2 s (see sleepBeforeRetry).
	 */
	private static final int DEFAULT_MAX_ATTEMPTS = 3;
	private static final long DEFAULT_RETRY_DELAY_MS = 1000L;

	/** Suffixe des fichiers partiels pendant le téléchargement */
	private static final String PART_SUFFIX = ".part";

	/** Commandes FTP tentées pour récupérer le checksum côté firmware */
	private static final String[] CHECKSUM_COMMANDS = { "XMD5", "MD5" };

	/**
	 * Lowercase hex digits used by md5 to render each byte as two characters.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/* ------------------------------ Configuration ------------------------------ */
	private final String _ip;
	private final int _port;
	private final String _user;
	private final String _pass;
	private final String _localDestination;
	private final String _filesToDownloadRegex;
	/**
	 * Compiled once in the constructor; listFiles uses matches(), so the pattern must cover the
	 * whole file name.
	 */
	private final Pattern _filesToDownloadPattern;

	/**
	 * Tuning fields are plain fields, read when a connection is opened or an attempt begins, so a
	 * change made during a download can affect only later steps.
	 */
	private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
	private int controlTimeoutMs = DEFAULT_CONTROL_TIMEOUT_MS;
	private Duration listDataTimeout = DEFAULT_LIST_DATA_TIMEOUT;
	private Duration downloadDataTimeout = DEFAULT_DOWNLOAD_DATA_TIMEOUT;

	private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
	private long retryDelayMs = DEFAULT_RETRY_DELAY_MS;
	/**
	 * When false and the target exists, download fails before any connection and without retrying.
	 */
	private boolean overwriteExisting = true;
	/**
	 * When false, a leftover part file is deleted and the transfer restarts from byte 0.
	 */
	private boolean resumeEnabled = true;
	/**
	 * Applies only to ordinary failures; a cancelled download always keeps its part file.
	 */
	private boolean keepPartialFileOnFailure = false;
	/**
	 * When true, the local MD5 is computed even if the server offers none, so
	 * DownloadResult.getMd5 is filled.
	 */
	private boolean alwaysComputeLocalChecksum = false;

	/**
	 * Volatile so a cancel() from another thread is seen by the copy loop; download clears it on
	 * entry and on exit.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Set after each successful publish to the remote modification time in milliseconds, or to the
	 * current time when none is known; failures leave it unchanged.
	 */
	private volatile long donwloadedFileTimestamp = 0L;

	/**
	 * @param ip
	 * @param port
	 * @param localDestination
	 *            : path will be used as-is
	 * @param filesToDownloadRegex
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public HyperDeckStudioFTPClient(String ip, int port, String localDestination, String filesToDownloadRegex) throws SocketException, UnknownHostException {
		// Delegates with "anonymous" as both user and password.
		this(ip, port, "anonymous", "anonymous", localDestination, filesToDownloadRegex);
	}

	public HyperDeckStudioFTPClient(String ip, int port, String user, String pass, String localDestination, String filesToDownloadRegex) throws SocketException, UnknownHostException {
		// Argument checks throw IllegalArgumentException; the other values get defaults instead of
		// failing.
		if (ip == null || ip.trim().isEmpty()) {
			throw new IllegalArgumentException("HyperDeck address is mandatory");
		}
		if (port <= 0 || port > 65535) {
			throw new IllegalArgumentException("Invalid FTP port: " + port);
		}
		if (localDestination == null) {
			throw new IllegalArgumentException("Local destination is mandatory");
		}
		_ip = ip.trim();
		_port = port;
		// A null or empty user becomes "anonymous"; a null password becomes an empty string, while
		// an empty password is kept as given.
		_user = (user == null || user.isEmpty()) ? "anonymous" : user;
		_pass = (pass == null) ? "" : pass;
		_localDestination = localDestination;
		// A null or empty regex becomes ".*", so every visible regular file is listed;
		// getFilesToDownloadRegex returns this substituted value.
		_filesToDownloadRegex = (filesToDownloadRegex == null || filesToDownloadRegex.isEmpty()) ? ".*" : filesToDownloadRegex;
		try {
			// A malformed regex fails here rather than at the first listing, wrapped with the
			// syntax error as the cause.
			_filesToDownloadPattern = Pattern.compile(_filesToDownloadRegex);
		} catch (PatternSyntaxException ex) {
			throw new IllegalArgumentException("Invalid files to download regex: " + _filesToDownloadRegex, ex);
		}
	}

	/*
	 * Simple exemple de test
	 */
	public static void main(String[] args) throws IOException {
		// Host and port come from the hyperdeck.host and hyperdeck.port system properties; the run
		// only lists files and downloads nothing.
		HyperDeckStudioFTPClient hdfc = new HyperDeckStudioFTPClient(System.getProperty("hyperdeck.host", "192.168.10.11"), Integer.parseInt(System.getProperty("hyperdeck.port", Integer.toString(DEFAULT_PORT))), "./", ".*");
		for (HyperDeckFile f : hdfc.listFiles()) {
			System.out.println(f.getPath() + "/" + f.getName() + " (" + f.getSize() + " bytes)");
		}
	}

	/**
	 * Liste tous les fichiers (correspondant au filtre regex) de toutes les dossiers situés à la racine du FTP.
	 * Utilisation : appeler hyperDeckStudioFTPClient.listFiles()
	 * Retour : une liste de HyperDeckFile.
	 *
	 * @return
	 * @throws IOException
	 *             si la connexion échoue
	 */
	public List<HyperDeckFile> listFiles() throws IOException {
		// Each call opens its own connection and closes it before returning; an IOException from
		// any FTP step propagates and drops the entries gathered so far.
		List<HyperDeckFile> retour = new ArrayList<>();
		FTPClient ftpClient = openConnection(listDataTimeout);
		try {
			// The starting directory is remembered so each slot directory can be entered by its
			// relative name from the same place.
			String root = ftpClient.printWorkingDirectory();
			// An empty or missing directory listing is not an error: it is logged and an empty
			// list is returned.
			FTPFile[] directories = ftpClient.listDirectories();
			if (directories == null || directories.length == 0) {
				_log.warn("No slot directory listed on hyperdeck {} ({})", _ip, replyOf(ftpClient));
				return retour;
			}
			for (FTPFile d : directories) {
				String directoryName = (d == null ? null : d.getName());
				// Null entries and the "." and ".." pseudo-directories would not name a real
				// directory, so they are skipped.
				if (directoryName == null || ".".equals(directoryName) || "..".equals(directoryName)) {
					continue; // dossier invalide
				}
				// A directory that cannot be entered is skipped and the scan continues with the
				// next one.
				if (!ftpClient.changeWorkingDirectory(directoryName)) {
					_log.warn("Can't change to dir {} on hyperdeck {} ({})", directoryName, _ip, replyOf(ftpClient));
					continue;
				}
				try {
					FTPFile[] list = ftpClient.listFiles();
					if (list == null) {
						_log.warn("Can't list dir {} on hyperdeck {} ({})", directoryName, _ip, replyOf(ftpClient));
						continue;
					}
					for (FTPFile f : list) {
						// Only regular files are kept, and names starting with a dot are left out.
						if (f == null || f.getName() == null || !f.isFile() || f.getName().startsWith(".")) {
							continue; // on réduit la liste des fichiers retournés
						}
						// Full-name match: ".*\\.mov" accepts "clip.mov", while "mov" alone
						// rejects it.
						Matcher m = _filesToDownloadPattern.matcher(f.getName());
						if (!m.matches()) {
							continue; // le fichier ne correspond pas au filtre regex à télécharger
						}
						HyperDeckFile hdf = new HyperDeckFile();
						hdf.setHyperDeckAddress(_ip);
						hdf.setName(f.getName());
						hdf.setSize(f.getSize());
						// Path is the directory name relative to the root; attemptDownload later
						// changes into it before fetching the file.
						hdf.setPath(directoryName);
						retour.add(hdf);
					}
				} finally {
					// on repasse dans le dossier parent dans tous les cas
					if (root != null) {
						// Runs in a finally block, so even after a failed listing the next
						// relative directory name is resolved from the root; without PWD it falls
						// back to one level up.
						ftpClient.changeWorkingDirectory(root);
					} else {
						ftpClient.changeToParentDirectory();
					}
				}
			}
		} finally {
			closeQuietly(ftpClient);
		}
		_log.debug("{} file(s) matching '{}' on hyperdeck {}", retour.size(), _filesToDownloadRegex, _ip);
		return retour;
	}

	/**
	 * @param file
	 *            : HyperDeckFile à télécharger
	 * @param _callback
	 */
	public void downloadFile(HyperDeckFile file, HSCallBack<HSCallBackResponseBase> _callback) {
		// The DownloadResult is dropped here, so the caller learns the outcome only through the
		// callback.
		downloadFile(file, _callback, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * @param file
	 *            : HyperDeckFile à télécharger
	 * @param _callback
	 * @param bufferSize
	 */
	public void downloadFile(HyperDeckFile file, HSCallBack<HSCallBackResponseBase> _callback, int bufferSize) {
		download(file, _callback, bufferSize);
	}

	/**
	 * Download a file from the HyperDeck to the configured local destination.
	 *
	 * Data is written to a ".part" file, verified (size and checksum when the hyperdeck
	 * exposes one) then renamed to the final name.
	 *
	 * @param file
	 *            HyperDeckFile to download
	 * @param callback
	 *            optional callback notified of start / progress / success / failure
	 * @return a DownloadResult describing the outcome, never null
	 */
	public DownloadResult download(HyperDeckFile file, HSCallBack<HSCallBackResponseBase> callback) {
		return download(file, callback, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Download a file from the HyperDeck to the configured local destination.
	 * @param file
	 * @param callback
	 * @param bufferSize
	 * @return
	 */
	public DownloadResult download(HyperDeckFile file, HSCallBack<HSCallBackResponseBase> callback, int bufferSize) {
		// One response object is reused for every callback of this call and carries its progress
		// and fail reason.
		HSCallBackResponseBase response = new HSCallBackResponseBase(null);
		response.setTaskTitle("Download " + (file == null ? "?" : file.getName()) + " from hyperdeck " + _ip);
		// Clears any earlier request, so only a cancel() issued while this call runs can stop it.
		cancelRequested = false;
		notifyStart(callback, response);
		File target = null;
		File partFile = null;
		try {
			// Checks before the loop throw inside the try block, so they reach the generic catch
			// without any retry.
			if (file == null || file.getName() == null || file.getName().trim().isEmpty()) {
				throw new IOException("No file to download");
			}
			// A zero or negative buffer size falls back to 4096 bytes.
			int buffer = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE;
			target = resolveTargetFile(file);
			// The part file sits beside the target, for example clip.mov.part, so publishing is a
			// rename within the same directory.
			partFile = new File(target.getParentFile(), target.getName() + PART_SUFFIX);
			// Both target checks run before any network access.
			if (target.exists() && !overwriteExisting) {
				throw new IOException("Local file already exists and overwrite is disabled: " + target);
			}
			if (target.exists() && !target.isFile()) {
				throw new IOException("Local destination is not a regular file: " + target);
			}
			String lastError = null;
			// Each attempt opens a fresh connection; a part file left by a failed attempt can be
			// resumed by the next one.
			for (int attempt = 1; attempt <= maxAttempts; attempt++) {
				checkNotCancelled();
				try {
					DownloadResult result = attemptDownload(file, target, partFile, buffer, callback, response, attempt);
					_log.info("Successfully downloaded {} ({} bytes) from hyperdeck {} to {}", file.getName(), result.getBytesTransferred(), _ip, target);
					notifySuccess(callback, response);
					return result;
				} catch (DownloadCancelledException ex) {
					throw ex;
				} catch (Exception ex) {
					lastError = describe(ex);
					if (attempt < maxAttempts) {
						_log.warn("Download attempt {}/{} failed for {} on hyperdeck {}: {}", attempt, maxAttempts, file.getName(), _ip, lastError);
						sleepBeforeRetry(attempt);
					} else {
						_log.error("Download failed for {} on hyperdeck {} after {} attempt(s): {}", file.getName(), _ip, maxAttempts, lastError);
					}
				}
			}
			// Reached only when every attempt failed; the outer catch turns it into a failure
			// result.
			throw new IOException("Download failed after " + maxAttempts + " attempt(s): " + lastError);
		} catch (DownloadCancelledException ex) {
			// The part file is kept so a later download can resume it.
			cleanupPartFile(partFile, true);
			response.setFailReason("Download cancelled");
			notifyFail(callback, response);
			return DownloadResult.failure(target, response.getFailReason(), 0, 0);
		} catch (Exception ex) {
			cleanupPartFile(partFile, keepPartialFileOnFailure);
			// The callback gets Tools.exceptionToString text, while the returned result gets the
			// shorter describe() message.
			response.setFailReason(Tools.exceptionToString(ex));
			notifyFail(callback, response);
			return DownloadResult.failure(target, describe(ex), 0, 0);
		} finally {
			// Reset on every exit path, so a late cancel() does not stop the next download.
			cancelRequested = false;
		}
	}

	/**
	 * Request cancellation of the running download.
	 * The download aborts cleanly at the next buffer iteration, leaving a resumable partial file.
	 */
	public void cancel() {
		// Only sets the flag: copy checks it after each buffer read, and download checks it before
		// each attempt and after each retry wait.
		cancelRequested = true;
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

	/**
	 * Perform a single download attempt, resuming from a previous partial file when possible.
	 */
	private DownloadResult attemptDownload(HyperDeckFile file, File target, File partFile, int bufferSize, HSCallBack<HSCallBackResponseBase> callback, HSCallBackResponseBase response, int attempt) throws IOException {
		// A single connection serves the whole attempt, from stat to checksum; how it is closed
		// depends on whether the server acknowledged the transfer.
		FTPClient ftpClient = openConnection(downloadDataTimeout);
		boolean transferCompleted = false;
		try {
			// positionnement dans le bon dossier si nécessaire (sinon il est à la racine)
			if (file.getPath() != null && !file.getPath().isEmpty() && !ftpClient.changeWorkingDirectory(file.getPath())) {
				throw new IOException("Directory doesn't exist: " + file.getPath() + " (" + replyOf(ftpClient) + ")");
			}
			// The size found on the server takes precedence over the size recorded at listing
			// time, which is used only as a fallback.
			RemoteStat stat = statRemoteFile(ftpClient, file.getName(), file.getSize());
			long expectedSize = stat.size;
			if (expectedSize <= 0) {
				_log.warn("Unknown remote size for {} on hyperdeck {}, size check will be skipped", file.getName(), _ip);
			}
			// For example, expected 1000 bytes with a 400-byte part file gives offset 400; with no
			// usable part file the offset is 0.
			long resumeOffset = resolveResumeOffset(ftpClient, partFile, expectedSize);
			// Only the missing bytes must fit: 1000 expected minus 400 already present requires
			// 600 free bytes.
			checkFreeSpace(target, expectedSize - resumeOffset);
			if (resumeOffset > 0) {
				_log.info("Resuming download of {} from byte {} (attempt {})", file.getName(), resumeOffset, attempt);
				// commons-net sends REST with this offset before the RETR issued by the next call.
				ftpClient.setRestartOffset(resumeOffset);
			}
			// A null stream means the server refused the transfer command; the reply text is added
			// to the error.
			InputStream inputStream = ftpClient.retrieveFileStream(file.getName());
			if (inputStream == null) {
				throw new IOException("Can't retrieve file " + file.getName() + " stream on hyperdeck " + _ip + " (" + replyOf(ftpClient) + ")");
			}
			long transferred;
			try {
				// Appends when resuming, and progress is counted from the resume offset so it
				// reflects the whole file.
				transferred = copy(inputStream, partFile, resumeOffset > 0, bufferSize, resumeOffset, expectedSize, callback, response);
			} finally {
				// The data stream must be closed before completePendingCommand, which then reads
				// the server's final transfer reply.
				closeQuietly(inputStream);
			}
			if (!ftpClient.completePendingCommand()) {
				throw new IOException("Transfer not acknowledged by hyperdeck " + _ip + " (" + replyOf(ftpClient) + ")");
			}
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new IOException("Transfer not acknowledged by hyperdeck " + _ip + " (" + replyOf(ftpClient) + ")");
			}
			// From here on the control connection is idle, so the finally block can log out
			// politely instead of dropping the socket.
			transferCompleted = true;
			// --- integrity checks
			long actualSize = partFile.length();
			// transferred counts the resumed bytes plus the new ones, so it must equal the part
			// file's length on disk.
			if (actualSize != transferred) {
				throw new IOException("Local file size mismatch for " + file.getName() + ": wrote " + transferred + " bytes but file holds " + actualSize + " bytes");
			}
			// Skipped when the size is unknown (0 or less); otherwise a short file fails here and
			// the next attempt can resume it.
			if (expectedSize > 0 && actualSize != expectedSize) {
				throw new IOException("Incomplete download of " + file.getName() + ": got " + actualSize + " bytes, expected " + expectedSize + " bytes");
			}
			String localMd5 = null;
			// The server checksum is optional; with none and alwaysComputeLocalChecksum off, no
			// local hash is computed.
			String remoteMd5 = remoteChecksum(ftpClient, file.getName());
			if (remoteMd5 != null || alwaysComputeLocalChecksum) {
				localMd5 = md5(partFile);
				if (remoteMd5 != null && !remoteMd5.equalsIgnoreCase(localMd5)) {
					throw new IOException("Checksum mismatch for " + file.getName() + ": hyperdeck says " + remoteMd5 + ", local file is " + localMd5);
				}
			}
			// The remote time is applied to the part file before it is renamed; failing to set it
			// is only logged.
			if (stat.timestamp > 0) {
				if (!partFile.setLastModified(stat.timestamp)) {
					_log.debug("Can't apply remote timestamp on {}", partFile);
				}
			}
			// --- everything is fine, on publie le fichier
			publish(partFile, target);
			// Set only after a successful publish, so readers never see the time of a file that
			// failed verification.
			donwloadedFileTimestamp = (stat.timestamp > 0) ? stat.timestamp : System.currentTimeMillis();
			// A final 100 % is always reported, including when the size was unknown and copy
			// reported no progress.
			response.setProgress(100d);
			notifyProgress(callback, response);
			return DownloadResult.success(target, transferred, expectedSize, localMd5, attempt);
		} finally {
			// Before acknowledgement the control connection may still be inside a transfer, so it
			// is dropped without LOGOUT.
			if (transferCompleted) {
				closeQuietly(ftpClient);
			} else {
				hardDisconnect(ftpClient);
			}
		}
	}

	/**
	 * Copy the remote stream to the local part file, reporting progress and honoring cancellation.
	 */
	private long copy(InputStream inputStream, File partFile, boolean append, int bufferSize, long resumeOffset, long expectedSize, HSCallBack<HSCallBackResponseBase> callback, HSCallBackResponseBase response) throws IOException {
		// Returns the resume offset plus the bytes written in this call, which is the part file's
		// expected length.
		byte[] bytesArray = new byte[bufferSize];
		long totalread = resumeOffset;
		// Starts at -1 so the first chunk always produces a progress report.
		double lastReportedProgress = -1d;
		// Opened in append mode when resuming, which keeps the bytes already present.
		FileOutputStream fileOutputStream = new FileOutputStream(partFile, append);
		OutputStream outputStream = new BufferedOutputStream(fileOutputStream);
		try {
			int bytesRead;
			while ((bytesRead = inputStream.read(bytesArray)) != -1) {
				// The chunk just read is discarded when cancelled; the finally block closes the
				// stream, so the part file holds only written bytes.
				checkNotCancelled();
				// An interrupt becomes an ordinary failure, but if attempts remain, the still-set
				// interrupt flag makes the retry sleep throw, which turns it into a cancellation.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException("Download interrupted");
				}
				outputStream.write(bytesArray, 0, bytesRead);
				totalread += bytesRead;
				// Stops as soon as the count passes the announced size instead of writing past it.
				if (expectedSize > 0 && totalread > expectedSize) {
					throw new IOException("Hyperdeck sent more bytes than announced (" + totalread + " > " + expectedSize + ")");
				}
				if (expectedSize > 0) {
					// Rounded up to whole percents: 4096 of 10000 bytes gives ceil(40.96) = 41,
					// and a report is sent only when this value grows.
					double progress = Math.ceil((totalread * 100d) / expectedSize);
					if (progress > lastReportedProgress) {
						lastReportedProgress = progress;
						response.setProgress(progress);
						notifyProgress(callback, response);
					}
				}
			}
			outputStream.flush();
			// Forces the written bytes to disk before the size check and the rename.
			fileOutputStream.getFD().sync();
		} finally {
			closeQuietly(outputStream);
		}
		return totalread;
	}

	/**
	 * Retrieve the remote file size (and timestamp when possible) using SIZE / LIST.
	 */
	private RemoteStat statRemoteFile(FTPClient ftpClient, String name, long fallbackSize) {
		// Size -1 marks unknown until SIZE, LIST or the fallback provides a value.
		RemoteStat stat = new RemoteStat();
		stat.size = -1;
		try {
			// 213 is the success code for SIZE: a reply "213 123456" splits into two tokens and
			// yields 123456; an unparsable token leaves -1.
			if (ftpClient.sendCommand("SIZE", name) == 213) {
				String[] parts = ftpClient.getReplyString().trim().split("\\s+");
				if (parts.length >= 2) {
					try {
						stat.size = Long.parseLong(parts[1]);
					} catch (NumberFormatException ignored) {
					}
				}
			}
		} catch (IOException ex) {
			_log.debug("SIZE command failed for {} on hyperdeck {}: {}", name, _ip, ex.getMessage());
		}
		try {
			// LIST supplies the timestamp and, when SIZE failed, the size; an IOException is only
			// logged and the fallback still applies.
			FTPFile[] found = ftpClient.listFiles(name);
			if (found != null) {
				for (FTPFile f : found) {
					if (f == null || !f.isFile()) {
						continue;
					}
					if (stat.size < 0) {
						stat.size = f.getSize();
					}
					if (f.getTimestamp() != null) {
						stat.timestamp = f.getTimestamp().getTimeInMillis();
					}
					// Only the first regular-file entry is used.
					break;
				}
			}
		} catch (IOException ex) {
			_log.debug("LIST command failed for {} on hyperdeck {}: {}", name, _ip, ex.getMessage());
		}
		// The fallback can itself be 0 or negative, in which case the size and free-space checks
		// are skipped later on.
		if (stat.size < 0) {
			stat.size = fallbackSize;
		}
		return stat;
	}

	/**
	 * Decide if we can resume from an existing partial file.
	 * Returns the byte offset to resume from, or 0 when a fresh download must start.
	 * Returns 0 as well when REST support is missing (the stale part file is deleted).
	 */
	private long resolveResumeOffset(FTPClient ftpClient, File partFile, long expectedSize) {
		// Returns 0 with nothing deleted when no part file exists.
		if (!partFile.isFile()) {
			return 0;
		}
		long partLength = partFile.length();
		// A 0-byte, oversized or complete part file, or an unknown remote size, is discarded: for
		// example, 1000 bytes of 1000 expected restarts at 0.
		if (partLength <= 0 || expectedSize <= 0 || partLength >= expectedSize) {
			// Local part file is unusable or already complete: restart properly from scratch
			cleanupPartFile(partFile, false);
			return 0;
		}
		// A resume also needs the setting enabled and a server that advertises REST; otherwise the
		// part file is deleted.
		if (!resumeEnabled || !supportsRestart(ftpClient)) {
			cleanupPartFile(partFile, false);
			return 0;
		}
		return partLength;
	}

	private boolean supportsRestart(FTPClient ftpClient) {
		try {
			// An IOException while asking the server counts as no REST support.
			return ftpClient.hasFeature("REST");
		} catch (IOException ex) {
			_log.debug("FEAT command failed on hyperdeck {}: {}", _ip, ex.getMessage());
			return false;
		}
	}

	/**
	 * Try to fetch the remote md5 checksum using firmware-specific commands.
	 * Returns null when the hyperdeck does not support any checksum command.
	 */
	private String remoteChecksum(FTPClient ftpClient, String name) {
		// Tries XMD5, then MD5, each only if the server advertises it; a negative reply or no
		// checksum token moves on to the next command.
		for (String command : CHECKSUM_COMMANDS) {
			try {
				if (!ftpClient.hasFeature(command)) {
					continue;
				}
				if (!FTPReply.isPositiveCompletion(ftpClient.sendCommand(command, name))) {
					continue;
				}
				String checksum = extractChecksum(ftpClient.getReplyString());
				if (checksum != null) {
					return checksum;
				}
			} catch (IOException ex) {
				// An IOException ends the search without trying the remaining command.
				_log.debug("{} command failed for {} on hyperdeck {}: {}", command, name, _ip, ex.getMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Extract a 32 hexadecimal characters md5 checksum from a reply string.
	 */
	static String extractChecksum(String reply) {
		// Returns null for a null reply or when no token qualifies.
		if (reply == null) {
			return null;
		}
		String[] parts = reply.trim().split("\\s+");
		// Tokens are scanned from the end, so the last 32-hex-digit token of the reply wins.
		for (int i = parts.length - 1; i >= 0; i--) {
			// Double quotes are removed, so a quoted checksum is still accepted.
			String candidate = parts[i].replace("\"", "").trim();
			if (candidate.length() == 32 && candidate.matches("[0-9a-fA-F]{32}")) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Verify available space on the destination volume when its size is known.
	 */
	private void checkFreeSpace(File target, long neededBytes) throws IOException {
		// Zero or negative means the size is unknown or nothing is left to fetch, so no check is
		// made.
		if (neededBytes <= 0) {
			return;
		}
		File parent = target.getParentFile();
		if (parent == null) {
			return;
		}
		long usable = parent.getUsableSpace();
		// A usable space of 0 is treated as unknown and does not fail the download.
		if (usable > 0 && usable < neededBytes) {
			throw new IOException("Not enough free space in " + parent + ": " + usable + " bytes available, " + neededBytes + " bytes needed");
		}
	}

	/**
	 * Atomically publish the verified part file as the final local file name.
	 */
	private void publish(File partFile, File target) throws IOException {
		try {
			// REPLACE_EXISTING overwrites an older target; an atomic move is tried first so the
			// final name never shows a half-written file.
			Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ex) {
			_log.debug("Atomic move unsupported for {}, falling back to a plain move", target);
			// Used only when the file system rejects atomic moves.
			Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private File resolveTargetFile(HyperDeckFile file) throws IOException {
		// Only the last name element is kept, so "a/b.mov" becomes "b.mov" inside the destination.
		String safeName = new File(file.getName()).getName();
		if (safeName.isEmpty() || ".".equals(safeName) || "..".equals(safeName)) {
			throw new IOException("Invalid remote file name: " + file.getName());
		}
		// An empty destination means the current working directory.
		File destination = new File(_localDestination.isEmpty() ? "." : _localDestination);
		// An existing directory receives the file under its remote name; any other path, including
		// one that does not exist yet, is used as the target file itself.
		File target = destination.isDirectory() ? new File(destination, safeName) : destination;
		target = target.getAbsoluteFile();
		File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			// mkdirs can return false when another process created the directory first, hence the
			// second isDirectory check.
			if (!parent.mkdirs() && !parent.isDirectory()) {
				throw new IOException("Can't create local directory " + parent);
			}
		}
		// Failing here avoids a connection and a transfer that could not be written.
		if (parent != null && !parent.canWrite()) {
			throw new IOException("Local directory is not writable: " + parent);
		}
		return target;
	}

	private void cleanupPartFile(File partFile, boolean keep) {
		// Does nothing when asked to keep the file or when it is absent; a failed delete is only
		// logged.
		if (partFile == null || keep || !partFile.isFile()) {
			return;
		}
		if (!partFile.delete()) {
			_log.warn("Can't delete partial file {}", partFile);
		}
	}

	private void checkNotCancelled() throws DownloadCancelledException {
		if (cancelRequested) {
			throw new DownloadCancelledException();
		}
	}

	private void sleepBeforeRetry(int attempt) throws DownloadCancelledException {
		// The wait grows linearly with the attempt number: 1000 ms times 2 gives 2000 ms after the
		// second attempt.
		long delay = retryDelayMs * attempt;
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
			// The interrupt flag is restored and the interruption is handled like cancel().
			Thread.currentThread().interrupt();
			throw new DownloadCancelledException();
		}
		// A cancel() that arrived during the wait stops the loop before the next attempt starts.
		checkNotCancelled();
	}

	/**
	 * Open and authenticate a FTP connection, switch to binary mode and passive mode.
	 * @param dataTimeout timeout applied to data connections
	 * @return
	 * @throws IOException
	 */
	private FTPClient openConnection(Duration dataTimeout) throws IOException {
		// Each call builds a new client that belongs to the caller, who must release it with
		// closeQuietly or hardDisconnect.
		FTPClient ftpClient = new FTPClient();
		// The encoding is set before connect, as commons-net expects for control-channel encoding.
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.setCharset(StandardCharsets.UTF_8);
		ftpClient.setConnectTimeout(connectTimeoutMs);
		// The connect timeout also bounds the socket until the control timeout replaces it after
		// connecting.
		ftpClient.setDefaultTimeout(connectTimeoutMs);
		try {
			ftpClient.connect(_ip, _port);
			// Checks the server's greeting reply before logging in.
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new IOException("Hyperdeck " + _ip + ":" + _port + " refused the connection (" + replyOf(ftpClient) + ")");
			}
			ftpClient.setSoTimeout(controlTimeoutMs);
			ftpClient.setDataTimeout(dataTimeout);
			if (!ftpClient.login(_user, _pass)) {
				throw new IOException("FTP login refused by hyperdeck " + _ip + " for user " + _user + " (" + replyOf(ftpClient) + ")");
			}
			// Local passive mode applies to each later data connection made by this client.
			ftpClient.enterLocalPassiveMode();
			// Binary mode keeps bytes unchanged, which the size and MD5 checks depend on.
			if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new IOException("Can't switch hyperdeck " + _ip + " to binary mode (" + replyOf(ftpClient) + ")");
			}
			return ftpClient;
		} catch (IOException ex) {
			// On any failure the socket is closed before rethrowing, so callers never receive a
			// half-opened client.
			hardDisconnect(ftpClient);
			throw ex;
		}
	}

	private void closeQuietly(FTPClient ftpClient) {
		try {
			// LOGOUT is attempted first, and the finally block always disconnects even if it
			// fails.
			if (ftpClient.isConnected()) {
				ftpClient.logout();
			}
		} catch (IOException ex) {
			_log.debug("FTP logout failed on hyperdeck {}: {}", _ip, ex.getMessage());
		} finally {
			hardDisconnect(ftpClient);
		}
	}

	/**
	 * Drop the FTP connection without sending a logout to the server.
	 * @param ftpClient
	 */
	private void hardDisconnect(FTPClient ftpClient) {
		try {
			// Closes the socket directly without sending LOGOUT; errors are only logged.
			if (ftpClient.isConnected()) {
				ftpClient.disconnect();
			}
		} catch (IOException ex) {
			_log.debug("FTP disconnect failed on hyperdeck {}: {}", _ip, ex.getMessage());
		}
	}

	private static void closeQuietly(Closeable closeable) {
		// Null is accepted; close errors are logged, not thrown.
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ex) {
			_log.debug("Stream close failed: {}", ex.getMessage());
		}
	}

	private static String replyOf(FTPClient ftpClient) {
		String reply = ftpClient.getReplyString();
		// Trimmed reply text for messages, or "no reply" when none is known.
		return (reply == null) ? "no reply" : reply.trim();
	}

	private static String describe(Throwable ex) {
		String message = ex.getMessage();
		// Falls back to the exception's simple class name when there is no message.
		return (message != null && !message.isEmpty()) ? message : ex.getClass().getSimpleName();
	}

	private void notifyStart(HSCallBack<HSCallBackResponseBase> callback, HSCallBackResponseBase response) {
		// Each notify method skips a null callback and logs any RuntimeException, so a faulty
		// callback never aborts a transfer.
		if (callback == null) {
			return;
		}
		try {
			callback.onStart(response);
		} catch (RuntimeException ex) {
			_log.warn("onStart callback threw an exception", ex);
		}
	}

	private void notifyProgress(HSCallBack<HSCallBackResponseBase> callback, HSCallBackResponseBase response) {
		if (callback == null) {
			return;
		}
		try {
			callback.onProgress(response);
		} catch (RuntimeException ex) {
			_log.warn("onProgress callback threw an exception", ex);
		}
	}

	private void notifySuccess(HSCallBack<HSCallBackResponseBase> callback, HSCallBackResponseBase response) {
		if (callback == null) {
			return;
		}
		try {
			callback.onSuccess(response);
		} catch (RuntimeException ex) {
			_log.warn("onSuccess callback threw an exception", ex);
		}
	}

	private void notifyFail(HSCallBack<HSCallBackResponseBase> callback, HSCallBackResponseBase response) {
		if (callback == null) {
			return;
		}
		try {
			callback.onFail(response);
		} catch (RuntimeException ex) {
			_log.warn("onFail callback threw an exception", ex);
		}
	}

	private static String md5(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException("MD5 algorithm unavailable", ex);
		}
		// Reads in 64 KiB blocks, so large files are hashed without loading them into memory.
		byte[] buffer = new byte[65536];
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			closeQuietly(in);
		}
		byte[] bytes = digest.digest();
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking keeps negative bytes in range: byte -1 gives (-1 >> 4) & 0xf = 15 and -1 &
			// 0xf = 15, so "ff".
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}

	/* ------------------------------ Internal types ------------------------------ */

	private static final class RemoteStat {
		/**
		 * -1 means size unknown and 0 means timestamp unknown.
		 */
		private long size = -1;
		private long timestamp = 0L;
	}

	/**
	 * Being an IOException lets it pass through the IOException-declaring methods; download
	 * catches it before the generic handler.
	 */
	private static final class DownloadCancelledException extends IOException {
		private static final long serialVersionUID = 1L;

		private DownloadCancelledException() {
			super("Download cancelled");
		}
	}

	/**
	 * Outcome of a download attempt. Never null: download() always returns a result.
	 */
	public static final class DownloadResult {

		/**
		 * Immutable outcome built only through the success and failure factories.
		 */
		private final boolean success;
		private final File localFile;
		private final long bytesTransferred;
		private final long expectedSize;
		private final String md5;
		private final String failReason;
		private final int attempts;

		private DownloadResult(boolean success, File localFile, long bytesTransferred, long expectedSize, String md5, String failReason, int attempts) {
			this.success = success;
			this.localFile = localFile;
			this.bytesTransferred = bytesTransferred;
			this.expectedSize = expectedSize;
			this.md5 = md5;
			this.failReason = failReason;
			this.attempts = attempts;
		}

		static DownloadResult success(File localFile, long bytesTransferred, long expectedSize, String md5, int attempts) {
			return new DownloadResult(true, localFile, bytesTransferred, expectedSize, md5, null, attempts);
		}

		static DownloadResult failure(File localFile, String failReason, long bytesTransferred, int attempts) {
			// Failures always carry expectedSize -1 and no MD5; download passes 0 for both bytes
			// and attempts.
			return new DownloadResult(false, localFile, bytesTransferred, -1, null, failReason, attempts);
		}

		public boolean isSuccess() {
			return success;
		}

		public File getLocalFile() {
			return localFile;
		}

		public long getBytesTransferred() {
			return bytesTransferred;
		}

		public long getExpectedSize() {
			return expectedSize;
		}

		/** Local md5 checksum, only set when computed (remote checksum or alwaysComputeLocalChecksum). */
		public String getMd5() {
			return md5;
		}

		public String getFailReason() {
			return failReason;
		}

		public int getAttempts() {
			return attempts;
		}

		@Override
		public String toString() {
			// A failure prints only its reason, not the local path.
			return success ? "DownloadResult[success, " + localFile + ", " + bytesTransferred + " bytes, attempts=" + attempts + "]" : "DownloadResult[failed, " + failReason + "]";
		}
	}

	/* ------------------------------ Accessors and tuning ------------------------------ */

	public String getIp() {
		return _ip;
	}

	public int getPort() {
		return _port;
	}

	public String getLocalDestination() {
		return _localDestination;
	}

	public String getFilesToDownloadRegex() {
		return _filesToDownloadRegex;
	}

	/** See getDownloadedFileTimestamp(). */
	public long getDonwloadedFileTimestamp() {
		// Returns the same field as getDownloadedFileTimestamp.
		return donwloadedFileTimestamp;
	}

	public void setDonwloadedFileTimestamp(long donwloadedFileTimestamp) {
		this.donwloadedFileTimestamp = donwloadedFileTimestamp;
	}

	public long getDownloadedFileTimestamp() {
		return donwloadedFileTimestamp;
	}

	public int getConnectTimeoutMs() {
		return connectTimeoutMs;
	}

	public void setConnectTimeoutMs(int connectTimeoutMs) {
		// Timeout setters reject zero and negative values with IllegalArgumentException.
		if (connectTimeoutMs <= 0) {
			throw new IllegalArgumentException("Connect timeout must be > 0");
		}
		this.connectTimeoutMs = connectTimeoutMs;
	}

	public int getControlTimeoutMs() {
		return controlTimeoutMs;
	}

	public void setControlTimeoutMs(int controlTimeoutMs) {
		if (controlTimeoutMs <= 0) {
			throw new IllegalArgumentException("Control timeout must be > 0");
		}
		this.controlTimeoutMs = controlTimeoutMs;
	}

	public Duration getListDataTimeout() {
		return listDataTimeout;
	}

	public void setListDataTimeout(Duration listDataTimeout) {
		if (listDataTimeout == null || listDataTimeout.isNegative() || listDataTimeout.isZero()) {
			throw new IllegalArgumentException("List data timeout must be > 0");
		}
		this.listDataTimeout = listDataTimeout;
	}

	public Duration getDownloadDataTimeout() {
		return downloadDataTimeout;
	}

	public void setDownloadDataTimeout(Duration downloadDataTimeout) {
		if (downloadDataTimeout == null || downloadDataTimeout.isNegative() || downloadDataTimeout.isZero()) {
			throw new IllegalArgumentException("Download data timeout must be > 0");
		}
		this.downloadDataTimeout = downloadDataTimeout;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		// At least one attempt is required, so the retry loop always runs once.
		if (maxAttempts < 1) {
			throw new IllegalArgumentException("Max attempts must be >= 1");
		}
		this.maxAttempts = maxAttempts;
	}

	public long getRetryDelayMs() {
		return retryDelayMs;
	}

	public void setRetryDelayMs(long retryDelayMs) {
		// A delay of 0 is allowed and makes retries start immediately.
		if (retryDelayMs < 0) {
			throw new IllegalArgumentException("Retry delay must be >= 0");
		}
		this.retryDelayMs = retryDelayMs;
	}

	public boolean isOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting(boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}

	public boolean isResumeEnabled() {
		return resumeEnabled;
	}

	public void setResumeEnabled(boolean resumeEnabled) {
		this.resumeEnabled = resumeEnabled;
	}

	public boolean isKeepPartialFileOnFailure() {
		return keepPartialFileOnFailure;
	}

	public void setKeepPartialFileOnFailure(boolean keepPartialFileOnFailure) {
		this.keepPartialFileOnFailure = keepPartialFileOnFailure;
	}

	public boolean isAlwaysComputeLocalChecksum() {
		return alwaysComputeLocalChecksum;
	}

	public void setAlwaysComputeLocalChecksum(boolean alwaysComputeLocalChecksum) {
		this.alwaysComputeLocalChecksum = alwaysComputeLocalChecksum;
	}
}
