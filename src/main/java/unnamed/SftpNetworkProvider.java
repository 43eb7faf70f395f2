/*
 * Gives remote file access over SFTP with JSch, keeping one session and one sftp channel in fields
 * that every operation shares. Public operations wrap their work in acquireConnection and
 * releaseConnection. Acquire registers a cancel hook that closes the channel and reconnects when
 * the channel is down, and release removes the hook. Listings, stat calls and the recursive copy
 * and delete walk the remote tree through that channel to build NetworkFile entries, and copies
 * report progress on a 0–98 scale. SFTP and JSch failures leave as IOExceptions built by
 * wrapException.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.openintents.filemanager.network.NetworkFile;

public class SftpNetworkProvider extends NetworkSession {
	public static final String TAG = "crl";

	// SFTP status codes mapped to user-facing messages
	private static Map<Integer, String> ERROR_MESSAGES = ImmutableMap.<Integer, String>builder()
			.put(ChannelSftp.SSH_FX_NO_SUCH_FILE, "Not enough permissions or file not found.")
			.put(ChannelSftp.SSH_FX_PERMISSION_DENIED, "Not enough permissions.")
			.put(ChannelSftp.SSH_FX_FAILURE, "Connection error occured.")
			.put(ChannelSftp.SSH_FX_BAD_MESSAGE, "Connection error occured.")
			.put(ChannelSftp.SSH_FX_NO_CONNECTION, "Cannot connect to remote server.")
			.put(ChannelSftp.SSH_FX_CONNECTION_LOST, "Cannot connect to remote server.")
			.put(ChannelSftp.SSH_FX_OP_UNSUPPORTED, "Invalid operation.").build();

	/**
	 * An SFTP status with a known message gets the prefix, the message and the code; an unmapped
	 * status falls through to a plain wrap. A JSch "Auth fail" is wrapped without the prefix, so
	 * its own text keeps the tried methods; other JSch errors get the connect message with JSch's
	 * text appended.
	 */
	private static IOException wrapException(Exception e) {
		if (e instanceof SftpException) {
			final int id = ((SftpException) e).id;
			String message = ERROR_MESSAGES.get(id);
			if (!StringUtils.isEmpty(message))
				return new IOException(errorPrefix + message + ", with SFTP reply code: " + id, e);
		}
		if (e instanceof JSchException) {
			// This JSch names the tried methods after "Auth fail".
			if (e.getMessage().startsWith("Auth fail"))
				return new IOException(e);
			else
				return new IOException(errorPrefix + "Cannot connect to remote server." + e.getMessage(), e);
		}
		return new IOException(e);
	}

	private Session session;

	private ChannelSftp channel;

	public SftpNetworkProvider(JobThread thread, Context context, ServerSettings server) {
		super(thread, context, server);
	}

	@Override
	public final Cursor query(Uri uri, String[] projection)
			throws IOException {
		// wait until the session is no longer busy
		while (busy) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		acquireConnection();
		try {
			return queryDirectory(uri, projection);
		} finally {
			releaseConnection();
		}
	}

	private Cursor queryDirectory(Uri uri, String[] projection) throws IOException {
		final String path = StringUtils.nullToEmpty(uri.getQueryParameter("network_path"));
		final String parentPath = uri.getQueryParameter("parent_path");

		// The boolean options count as true only for the text "true", ignoring case.
		final boolean multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
		final String sortBy = uri.getQueryParameter("sort_by");
		final boolean sortAscending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
		final boolean showHidden = Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));

		// acquire the listing
		final List<NetworkFile> files = new ArrayList<>();
		List<String> links = new ArrayList<>();
		try {
			final String directory = normalizeDirectory(path);

			channel.ls(directory, new ChannelSftp.LsEntrySelector() {
				@Override
				public int select(ChannelSftp.LsEntry lsEntry) {
					final SftpATTRS attrs = lsEntry.getAttrs();
					if (
							lsEntry.getFilename().equals(".") ||
									lsEntry.getFilename().equals("..") ||
									(!showHidden && lsEntry.getFilename().startsWith("."))
							) return CONTINUE;
					// Links are only collected here and resolved with stat after ls returns, so
					// each one shows the type, size and time of its target.
					if (attrs.isLink())
						links.add(lsEntry.getFilename());
					else {
						NetworkFile file = new NetworkFile(lsEntry.getFilename(), directory, !attrs.isDir());
						// The server gives mtime in seconds, e.g. 1000 becomes 1000000 ms.
						file.lastModified = TimeUnit.SECONDS.toMillis(attrs.getMTime());
						file.size = attrs.getSize();
						file.permissions = attrs.getPermissionsString();
						files.add(file);
					}
					return CONTINUE;
				}
			});
			// A link whose stat fails, such as a dangling one, is left out of the listing without
			// an error.
			for (String link : links)
				try {
					SftpATTRS attrs = channel.stat(directory + link);

					NetworkFile file = new NetworkFile(link, directory, !attrs.isDir());
					file.lastModified = TimeUnit.SECONDS.toMillis(attrs.getMTime());
					file.size = attrs.getSize();
					file.permissions = attrs.getPermissionsString();
					files.add(file);
				} catch (SftpException ignored) {
				}

			FileSorter.sort(files, sortBy, sortAscending);
			return buildListingCursor(files, projection, multiSelect, path, parentPath, null);
		} catch (SftpException e) {
			return buildListingCursor(files, projection, multiSelect, path, parentPath, wrapException(e));
		}
	}

	/**
	 * Ensures a trailing slash so that names can be appended directly, e.g. "home/u" becomes
	 * "home/u/" and "home/u/" stays as it is.
	 */
	private static String normalizeDirectory(String directory) {
		if (!directory.endsWith("/"))
			directory += "/";
		return directory;
	}

	@Override
	public final boolean authenticate(String password) throws IOException {
		// Drops any channel and session first, so the given password is used for a fresh
		// connection; success returns true and failure throws IOException.
		disconnectAll();
		connectSession(password);
		return true;
	}

	@Override
	public final String getShareLink(String path) throws IOException {
		return null;
	}

	@Override
	public final boolean supportsRanges() {
		return false;
	}

	@Override
	public final boolean connect() throws IOException {
		return true;
	}

	@Override
	public final boolean closeConnection() throws IOException {
		disconnectAll();

		return true;
	}

	// registered with the job thread while a request runs, so the channel can be closed from there
	private final Runnable channelCloser = new Runnable() {
		@Override
		public final void run() {
			disconnectChannel();
		}
	};

	/**
	 * Must be paired with releaseConnection in a finally block. On a JobThread the hook is
	 * registered before a dead channel is reopened with the password from takeMessage; on any
	 * other thread no password is passed.
	 */
	private void acquireConnection() throws IOException {
		Thread thread = Thread.currentThread();
		if (thread instanceof JobThread) {
			final JobThread jobThread = (JobThread) thread;
			jobThread.addCancelHook(channelCloser);
			if (!isAlive())
				connectSession(jobThread.takeMessage());
		} else if (!isAlive()) connectSession(null);
	}

	private void releaseConnection() {
		Thread thread = Thread.currentThread();
		if (thread instanceof JobThread)
			((JobThread) thread).removeCancelHook(channelCloser);
	}

	private void connectSession(String password) throws IOException {
		// An empty or missing password falls back to connectionInfo.password.
		if (StringUtils.isEmpty(password))
			password = connectionInfo.password;
		try {
			// Only rebuilds what is down, so a connected session is kept and just a new sftp
			// channel is opened on it.
			if (session == null || !session.isConnected()) {
				JSch jSch = new JSch();
				try {
					session = jSch.getSession(connectionInfo.username, connectionInfo.proxyUser, connectionInfo.port);
				} catch (JSchException e) {
					// A JSchException from getSession is rethrown unchecked rather than as an
					// IOException.
					throw new RuntimeException(e);
				}

				Properties prop = new Properties();
				prop.put("StrictHostKeyChecking", "no");
				session.setConfig(prop);

				session.setPassword(password);
				session.connect();
			}

			if (channel == null || !channel.isConnected()) {
				channel = (ChannelSftp) session.openChannel("sftp");
				channel.connect();
			}
		} catch (JSchException e) {
			throw wrapException(e);
		}
	}

	@Override
	public final boolean logout() throws IOException {
		return true;
	}

	private void disconnectAll() {
		disconnectChannel();
		disconnectSession();
	}

	/**
	 * Reads the field once into a local, logs and ignores close errors, and clears the field so
	 * later checks see no session.
	 */
	private void disconnectSession() {
		Session session = this.session;
		if (session == null)
			return;
		try {
			session.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "Cannot close session", e);
		}
		this.session = null;
	}

	private void disconnectChannel() {
		ChannelSftp channel = this.channel;
		if (channel == null)
			return;
		try {
			channel.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "Cannot close channel", e);
		}
		// Clearing the field is what makes isAlive false and forces the next acquireConnection to
		// open a new channel.
		this.channel = null;
	}

	@Override
	public final boolean isAlive() {
		ChannelSftp channel = this.channel;
		return channel != null && channel.isConnected();
	}

	@Override
	public final boolean renameFile(String path, String oldName, String newName) throws IOException {
		acquireConnection();
		try {
			// Names are appended to path without normalizeDirectory, so path must already end with
			// a slash.
			channel.rename(path + oldName, path + newName);
		} catch (SftpException e) {
			throw wrapException(e);
		} finally {
			releaseConnection();
		}

		return true;
	}

	@Override
	public final boolean delete(NetDeleteTask task, JobThread thread) throws IOException {
		acquireConnection();
		try {
			// lstat makes a symbolic link count as a file, so deleteFiles removes the link itself
			// and not its target.
			List<NetworkFile> files = statFiles(task.path, task.names, false);
			this.deleteFiles(thread, files, 0, 1);
		} catch (SftpException e) {
			throw wrapException(e);
		} finally {
			releaseConnection();
		}

		return true;
	}

	private List<NetworkFile> statFiles(String path, List<String> names, boolean stat) throws SftpException {
		List<NetworkFile> result = new ArrayList<>();
		path = normalizeDirectory(path);
		for (String name : names) {
			SftpATTRS sftpATTRS = stat ? channel.stat(path + name) : channel.lstat(path + name);
			NetworkFile networkFile = new NetworkFile(name, path, !sftpATTRS.isDir());
			networkFile.size = sftpATTRS.getSize();
			result.add(networkFile);
		}
		return result;
	}

	/**
	 * Deletes depth first and splits extent evenly among the entries; e.g. 4 top-level entries get
	 * 0.25 each, and a folder among them hands 0.125 to each of its 2 children. A folder's
	 * contents are listed without resolving links and removed before rmdir runs on it.
	 */
	private void deleteFiles(JobThread thread, List<NetworkFile> files, double progress, double extent)
			throws IOException, SftpException {
		double share = extent / files.size();
		for (NetworkFile file : files) {
			thread.checkCancelled();
			String path = file.path + file.name;
			if (file.isFile)
				channel.rm(path);
			else {
				deleteFiles(thread, this.listDirectory(path, false), progress, share);
				channel.rmdir(path);
			}
			progress += share;
			thread.setProgress((int) (98.0 * progress));
		}
	}

	/**
	 * With resolveLinks, links are stat'ed after ls so they take their target's type and size, and
	 * dangling ones are dropped. Without it, a link is listed from its own attributes, which do
	 * not mark it as a directory.
	 */
	private List<NetworkFile> listDirectory(String path, final boolean resolveLinks) throws IOException {
		final List<NetworkFile> entries = new ArrayList<>();
		final List<String> links = new ArrayList<>();
		final String directory = normalizeDirectory(path);
		try {
			channel.ls(directory, new ChannelSftp.LsEntrySelector() {
				@Override
				public final int select(ChannelSftp.LsEntry lsEntry) {
					if (
							lsEntry.getFilename().equals(".") ||
									lsEntry.getFilename().equals("..")
							) return CONTINUE;

					if (resolveLinks && lsEntry.getAttrs().isLink())
						links.add(lsEntry.getFilename());
					else {
						NetworkFile networkFile = new NetworkFile(lsEntry.getFilename(), directory, !lsEntry.getAttrs().isDir());
						networkFile.size = lsEntry.getAttrs().getSize();
						entries.add(networkFile);
					}
					return CONTINUE;
				}
			});

			for (String link : links)
				try {
					SftpATTRS attrs = channel.stat(directory + link);

					NetworkFile file = new NetworkFile(link, directory, !attrs.isDir());
					file.size = attrs.getSize();
					entries.add(file);
				} catch (SftpException ignored) {
				}

			return entries;
		} catch (SftpException e) {
			throw wrapException(e);
		}
	}

	@Override
	public final boolean copyFile(NetCopyTask task, JobThread thread) throws IOException {
		acquireConnection();
		try {
			// A toIndex of 0 downloads the remote source to the local target, following links
			// through stat; any other value uploads. Each total is computed before copying starts,
			// so progress is measured against the whole copy.
			if (task.toIndex == 0) {
				List<NetworkFile> files = statFiles(task.source, task.files, true);
				this.downloadFiles(thread, files, new File(task.target), 0, this.totalSize(files));
			} else {
				List<File> files = new ArrayList<>();
				for (String name : task.files)
					files.add(new File(task.source, name));
				this.uploadFiles(thread, files, task.target, 0, FileUtils.computeSize(files, thread));
			}
		} catch (SftpException e) {
			throw wrapException(e);
		} finally {
			releaseConnection();
		}
		return false;
	}

	/**
	 * Returns the running byte offset so that the recursion carries the count on. Each file's
	 * monitor starts at the bytes done before that file, and the file's length is added once put
	 * returns.
	 */
	private long uploadFiles(JobThread thread, List<File> files, String target, long progress, long total)
			throws IOException, SftpException {
		for (File file : files) {
			String remotePath = normalizeDirectory(target) + file.getName();
			if (file.isDirectory()) {
				channel.mkdir(remotePath);
				progress = uploadFiles(thread, Arrays.asList(FileUtils.listChildren(file)), remotePath, progress, total);
			} else {
				channel.put(file.getPath(), remotePath, new UploadProgressMonitor(this, progress, total, thread));
				progress += file.length();
			}
			// The check avoids dividing by zero when every file is empty; e.g. 300 of 1200 bytes
			// gives 24.
			if (total > 0)
				thread.setProgress((int) (98 * progress / total));
		}
		return progress;
	}

	/**
	 * Sums sizes recursively, following links in subfolders the same way downloadFiles lists them.
	 */
	private long totalSize(List<NetworkFile> files) throws IOException {
		long result = 0;
		for (NetworkFile file : files) {
			if (file.isFile)
				result += file.size;
			else
				result += totalSize(this.listDirectory(normalizeDirectory(file.path) + file.name, true));
		}
		return result;
	}

	private long downloadFiles(JobThread thread, List<NetworkFile> files, File target, long progress, long total)
			throws IOException, SftpException {
		for (NetworkFile file : files) {
			File f = new File(target, file.name);
			if (file.isFile) {
				// Data goes to writer.partFile. commit runs only after get has finished and the
				// stream is closed, so a failed transfer skips commit, while close always runs.
				final PartFileWriter writer = new PartFileWriter(f, FileManagerNameResolver.instance);
				try {
					OutputStream outputStream = new FileOutputStream(writer.partFile);
					try {
						channel.get(normalizeDirectory(file.path) + file.name, outputStream, new DownloadProgressMonitor(this, progress, total, thread));
					} finally {
						outputStream.close();
					}
					writer.commit();
				} finally {
					writer.close();
				}
				progress += file.size;
			} else {
				// Goes on into whatever folder createFolders returns, not f as built above.
				f = FolderChildCreator.createFolders(f, FileManagerNameResolver.instance);
				progress = downloadFiles(thread, this.listDirectory(normalizeDirectory(file.path) + file.name, true), f, progress, total);
			}
			if (total > 0)
				thread.setProgress((int) (98 * progress / total));
		}
		return progress;
	}

	/**
	 * Uses the channel as it is, without acquireConnection, so the channel must already be
	 * connected.
	 */
	public final InputStream openRemoteStream(String path, String name) throws IOException {
		try {
			return channel.get(normalizeDirectory(path) + name);
		} catch (SftpException e) {
			throw wrapException(e);
		}
	}

	@Override
	public final InputStream openInputStream(long offset, final Long end, final String path, final String name) throws IOException {
		// Returns the bytes from offset up to end, exclusive; slice skips offset bytes of a new
		// remote stream and stops after end - offset bytes, e.g. offset 100 and end 300 give 200
		// bytes.
		return new ByteSource() {
			@Override
			public final InputStream openStream() throws IOException {
				return openRemoteStream(path, name);
			}
		}.slice(offset, end - offset).openStream();
	}

	@Override
	public final long getFileSize(String path, String name) throws IOException {
		try {
			// Finds the size by listing the parent without resolving links; a name that is not
			// found yields 0, and any failure is wrapped.
			List<NetworkFile> files = this.listDirectory(path, false);
			for (NetworkFile file : files) {
				if (file.getName().equals(name))
					return file.size;
			}
			return 0;
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	@Override
	public final String getAccountName(String accessToken) throws IOException {
		return null;
	}

	@Override
	public final String makeFolder(String path, String name) throws IOException {
		acquireConnection();
		try {
			channel.mkdir(normalizeDirectory(path) + name);
		} catch (SftpException e) {
			throw wrapException(e);
		} finally {
			releaseConnection();
		}
		return name;
	}

	@Override
	public final boolean isFile(String path, String name) throws IOException {
		acquireConnection();
		try {
			// stat follows links, so a link to a folder counts as not a file.
			SftpATTRS attrs = channel.stat(normalizeDirectory(path) + name);
			return !attrs.isDir();
		} catch (SftpException e) {
			throw wrapException(e);
		} finally {
			releaseConnection();
		}
	}

	@Override
	public final boolean exists(String path, String name) throws IOException {
		acquireConnection();
		try {
			// Returns true or throws, so a missing entry comes back as an IOException and never as
			// false.
			channel.stat(normalizeDirectory(path) + name);
		} catch (SftpException e) {
			throw wrapException(e);
		} finally {
			releaseConnection();
		}
		return true;
	}
}
