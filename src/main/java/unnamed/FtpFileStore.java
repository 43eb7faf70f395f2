/*
 * Wraps an Apache Commons Net FTP or FTPS client as a network session that lists, creates,
 * renames, deletes, downloads and uploads remote files. Most operations begin with changeDirectory
 * or ensureLoggedIn, which probe the session and reconnect and log in again when the probe fails.
 * They then send a command and pass the server's reply through checkReply, which turns failure
 * codes found in replyMessages into IOExceptions with readable text. Recursive copy and delete
 * walk remote folders through listDirectory and report progress to the JobThread against a total
 * worked out beforehand. The resuming and resumeOffset fields carry a restart offset from
 * openInputStream to openStream for one call only.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import org.openintents.filemanager.network.NetworkFile;

public final class FtpFileStore extends NetworkSession {
    /**
     * The one control connection that every method shares. Its commands run one after another, so
     * a transfer's final reply must be read before the next command is sent.
     */
    private FTPClient client;
    /**
     * Filled once in the static block. A code with no entry yields null, which makes checkReply
     * return false instead of throwing.
     */
    private static Map<Integer, String> replyMessages;
    /**
     * Set only inside openInputStream and cleared in its finally block, so only the stream opened
     * there is affected.
     */
    private boolean resuming;
    private long resumeOffset;

    public FtpFileStore(JobThread jobThread, Context context, ServerSettings info) {
        super(jobThread, context, info);
        // subType 0 builds a plain connection and 1 a secure one, where the remark names the TLS
        // protocol, or "implicit" in any letter case selects implicit mode over the default one.
        if (info.subType == 0) {
            client = new FTPClient();
        }
        if (info.subType == 1) {
            client = info.remark.equalsIgnoreCase("implicit") ? new FTPSClient(true) : new FTPSClient(info.remark, false);
        }
        // Lets the library switch the control encoding to UTF-8 after connecting when the server
        // advertises UTF-8 support.
        client.setAutodetectUTF8(true);
        // A null or empty configured encoding falls back to UTF-8.
        client.setControlEncoding(StringUtils.isNullOrEmpty(info.encoding) ? "UTF-8" : info.encoding);
    }

    /**
     * Reconnects only when the isAlive probe fails. closeConnection runs first so that connect
     * starts from a fresh socket, and then the stored password logs in again. The probe leaves the
     * working directory at "/", so any directory change has to come after this call, as it does in
     * changeDirectory.
     */
    private void ensureLoggedIn() throws IOException {
        if (!isAlive()) {
            closeConnection();
            connect();
            authenticate(connectionInfo.password);
        }
    }

    /**
     * Any 2xx reply returns true. A non-2xx code found in the table throws; for example, 550 gives
     * the message "Not enough permissions or file not found., with ftp reply code: 550". Any other
     * code, such as a 1xx preliminary reply or an unlisted 3xx reply, returns false. Callers
     * therefore see either a boolean or an exception, depending on the code.
     */
    private boolean checkReply() throws IOException {
        int reply = client.getReplyCode();
        if (FTPReply.isPositiveCompletion(reply)) return true;
        String message = replyMessages.get(reply);
        if (!StringUtils.isNullOrEmpty(message))
            throw new IOException(this.errorPrefix + message + ", with ftp reply code: " + reply);
        return false;
    }

    @Override
    public final boolean connect() throws IOException {
        client.connect(connectionInfo.proxyUser, connectionInfo.port);
        // A listed greeting failure, such as 421, throws here with its own message. Any other
        // non-2xx greeting reaches the generic exception below.
        boolean connected = checkReply();
        if (!connected) throw new IOException(errorPrefix + "Cannot connect to remote server.");
        // 0 selects active data connections, anything else passive ones
        if (connectionInfo.timeout == 0) {
            client.enterLocalActiveMode();
        } else {
            client.enterLocalPassiveMode();
        }
        boolean ready = checkReply();
        if (!ready) {
            return (connected & false);
        }
        return connected & true;
    }

    @Override
    public final boolean authenticate(String password) throws IOException {
        // Connects first when no socket is open, so this method can be called on a fresh session.
        if (!client.isConnected()) this.connect();
        // When showHidden is set, the login uses the user name "anonymous" together with the given
        // password, instead of the stored username.
        boolean loggedIn = client.login(connectionInfo.showHidden ? "anonymous" : connectionInfo.username, password);
        // A rejected login with a listed code, such as 530, throws here. The false result of login
        // is returned only for unlisted codes.
        checkReply();
        return loggedIn;
    }

    @Override
    public final boolean logout() throws IOException {
        // QUIT succeeds on a 2xx reply, normally 221.
        boolean closed = FTPReply.isPositiveCompletion(this.client.sendCommand(FTPCmd.QUIT, null));
        checkReply();
        return closed;
    }

    @Override
    public final boolean closeConnection() throws IOException {
        // No reply comes after disconnect; the last one may be the stale failure that ended the
        // session (such as 421), so it is not checked here.
        client.disconnect();
        return true;
    }

    @Override
    public final boolean isAlive() throws IOException {
        // A probe on a dropped socket throws, and any exception counts as a dead session instead
        // of propagating.
        try {
            client.changeWorkingDirectory("/");
        } catch (Exception e) {
            return false;
        }
        // Both checks must pass: the socket must still be usable and NOOP must return 2xx.
        return this.client.isAvailable() && FTPReply.isPositiveCompletion(this.client.sendCommand(FTPCmd.NOOP, null));
    }

    @Override
    public final boolean supportsRanges() {
        return false;
    }

    @Override
    public final void release() throws IOException {
        super.release();
        // The pending transfer reply has to be read before the session probe, or the probe would
        // read the old transfer's reply. Only a started transfer (last reply 1xx) has one pending.
        if (FTPReply.isPositivePreliminary(client.getReplyCode())) client.completePendingCommand();
        // Reconnects here, so the next operation starts with a logged-in session.
        ensureLoggedIn();
    }

    @Override
    public final Cursor query(Uri uri, String[] projection) throws IOException {
        // Polls once a second while the base session reports busy; an interrupt gives up and
        // returns null.
        while (super.busy) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Missing boolean parameters parse as false, because Boolean.parseBoolean(null) is false.
        String networkPath = uri.getQueryParameter("network_path");
        String parentPath = uri.getQueryParameter("parent_path");
        boolean multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
        String sort = uri.getQueryParameter("sort_by");
        boolean ascending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        boolean showHidden = Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));
        List networkFiles = new ArrayList();
        try {
            this.changeDirectory(networkPath);
            this.client.setListHiddenFiles(showHidden);
            // The data connection may stay silent for up to 300000 ms (five minutes) before a read
            // times out.
            this.client.setDataTimeout(java.time.Duration.ofMillis(300000L));
            FTPFile[] entries = this.client.listFiles(networkPath);
            // An unlisted non-2xx listing reply is thrown with the server's reply text so that it
            // reaches the catch block below.
            if (!this.checkReply()) throw new IOException(this.client.getReplyString());
            for (FTPFile serverFile : entries) {
                NetworkFile networkFile = new NetworkFile(serverFile.getName(), parentPath, serverFile.isFile());
                networkFile.lastModified = serverFile.getTimestamp().getTimeInMillis();
                networkFile.size = serverFile.getSize();
                // Keeps the text before the first space of the raw listing line; for example,
                // "-rw-r--r-- 1 ftp ftp 42 ..." gives "-rw-r--r--".
                networkFile.permissions = serverFile.getRawListing().replace(" ", "@").split("@")[0];
                networkFiles.add(networkFile);
            }
            FileSorter.sort(networkFiles, sort, ascending);
            // A successful listing passes null as the error.
            return this.buildListingCursor(networkFiles, projection, multiSelect, networkPath, parentPath, null);
        } catch (IOException exception) {
            int replyCode = this.client.getReplyCode();
            String message = replyMessages.get(replyCode);
            // Entries collected before the failure are still returned with the error: the reply
            // code's message when it has one, else the exception itself.
            return this.buildListingCursor(networkFiles, projection, multiSelect, networkPath, parentPath,
                    !StringUtils.isNullOrEmpty(message) ? new IOException(this.errorPrefix + message + " ftp reply code " + replyCode) : exception);
        }
    }

    @Override
    public final String makeFolder(String parentPath, String name) throws IOException {
        NetworkSession.AccessMode operation = NetworkSession.AccessMode.WRITE;
        this.changeDirectory(parentPath);
        // Joins parent and name with File.separator; for example, "/pub" and "new" give
        // "/pub/new".
        String path = parentPath + File.separator + name;
        this.client.sendCommand(FTPCmd.MKD, path);
        // Only a 2xx reply, normally 257, returns the folder name. A listed failure throws, and
        // any other reply returns null.
        if (this.checkReply()) {
            return name;
        }
        return null;
    }

    @Override
    public final String getShareLink(String path) throws IOException {
        // Share links are not offered here, so callers always get null.
        return null;
    }

    @Override
    public final String getAccountName(String accessToken) throws IOException {
        // No account name is looked up here, so callers always get null.
        return null;
    }

    @Override
    public final boolean renameFile(String path, String oldName, String newName) throws IOException {
        this.changeDirectory(path);
        new StringBuilder().append(path).append(oldName);
        NetworkSession.AccessMode operation = NetworkSession.AccessMode.WRITE;
        // RNTO is sent only after RNFR gets a 3xx reply, normally 350. Otherwise the RNFR reply is
        // the one checked below. Both names are relative to the directory set just above.
        if (FTPReply.isPositiveIntermediate(this.client.sendCommand(FTPCmd.RNFR, oldName))) {
            this.client.sendCommand(FTPCmd.RNTO, newName);
        }
        // The result reflects RNTO's reply when it was sent, for example 250 gives true.
        return this.checkReply();
    }

    @Override
    public final boolean copyFile(NetCopyTask task, JobThread jobThread) throws IOException {
        try {
            // toIndex 0 downloads; otherwise only fromIndex 0 uploads, and any other
            // combination transfers nothing but still returns true.
            if (task.toIndex == 0) {
                this.changeDirectory(task.source);
                // Only entries whose names appear in task.files are downloaded. Requested names
                // that the server does not list are skipped without error.
                List<NetworkFile> ftpFiles = this.listDirectory(task.source);
                ArrayList<NetworkFile> filesToDownload = new ArrayList<NetworkFile>();
                for (NetworkFile ftpFile : ftpFiles) {
                    if (!task.files.contains(ftpFile.name)) continue;
                    filesToDownload.add(ftpFile);
                }
                // The total is computed by a full recursive listing before any bytes move, so that
                // progress percentages have a denominator from the start.
                long total = this.computeRemoteSize(task.source, filesToDownload);
                this.downloadFiles(jobThread, task.source, task.target, filesToDownload, 0L, total);
            } else if (task.fromIndex == 0) {
                NetworkSession.AccessMode operation = NetworkSession.AccessMode.WRITE;
                this.changeDirectory(task.target);
                File[] files = new File[task.files.size()];
                for (int i = 0; i < task.files.size(); ++i) {
                    String child = task.files.get(i);
                    files[i] = new File(task.source, child);
                }
                // The local size is summed over the files and folders named in the task, for use
                // as the upload progress total.
                long total = FileUtils.computeSize(files, jobThread);
                this.uploadFiles(jobThread, task.source, task.target, task.files, 0L, total);
            }
            return true;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Walks the list depth first and threads the running byte count through each recursion level.
     * It returns the updated count, which the caller passes on to later siblings.
     */
    private long downloadFiles(JobThread jobThread, String remotePath, String localPath, List<NetworkFile> filesToDownload, long downloaded, long total) throws IOException {
        for (NetworkFile ftpFile : filesToDownload) {
            // Entries that are empty, ".", "..", or that contain a separator are skipped. This
            // keeps each local target a direct child of localPath.
            if (!isSingleNameComponent(ftpFile.name)) continue;
            File target = new File(localPath, ftpFile.name);
            if (ftpFile.isFile) {
                downloaded = this.downloadFile(jobThread, remotePath, localPath, ftpFile.name, downloaded, total);
                this.checkReply();
            } else {
                // Appends the name and a separator to remotePath; for example, "/pub/" and "docs"
                // give "/pub/docs/".
                String childPath = remotePath + ftpFile.name + File.separator;
                String localChild = FolderChildCreator.createFolders(target, FileManagerNameResolver.instance).getPath();
                List<NetworkFile> ftpFiles = this.listDirectory(childPath);
                // An empty remote folder is created locally but not walked further.
                if (ftpFiles.size() > 0) {
                    downloaded = this.downloadFiles(jobThread, childPath, localChild, ftpFiles, downloaded, total);
                }
            }
            // Skips the percentage when the total is zero, which avoids dividing by zero. For
            // example, 250 of 1000 bytes gives 25.
            if (total <= 0) continue;
            jobThread.setProgress((int) (100 * downloaded / total));
        }
        return downloaded;
    }

    /**
     * Checks both '/' and the platform separator, since remote names use '/' whatever the local
     * platform uses.
     */
    private static boolean isSingleNameComponent(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Writes into the part file that PartFileWriter provides. commit is reached only after the
     * copy and the stream closing finish without an exception, and close runs in every case.
     */
    private long downloadFile(JobThread jobThread, String remotePath, String localPath, String fileName, long downloaded, long total) throws IOException {
        PartFileWriter partFile = new PartFileWriter(new File(localPath, fileName), FileManagerNameResolver.instance);
        this.ensureLoggedIn();
        this.client.setDataTimeout(java.time.Duration.ofMillis(300000L));
        new StringBuilder().append(remotePath).append(fileName);
        NetworkSession.AccessMode operation = NetworkSession.AccessMode.READ;
        InputStream in = null;
        long result = 0L;
        try {
            OutputStream out = new FileOutputStream(partFile.partFile);
            try {
                // readBytes returns the processor's result, which is the running total that
                // started at downloaded, not this file's size. For example, downloaded 400 plus a
                // 100-byte file returns 500.
                result = ByteStreams.readBytes(in = this.openStream(remotePath, fileName), new ByteProcessor<Long>() {
                    private long written = downloaded;

                    @Override
                    public final boolean processBytes(byte[] buffer, int off, int count) throws IOException {
                        out.write(buffer, off, count);
                        this.written += count;
                        // Progress is skipped when the total is 0, to avoid dividing by zero.
                        if (total != 0) {
                            jobThread.setProgress((int) (this.written * 100L / total));
                        }
                        return true;
                    }

                    @Override
                    public final Long getResult() {
                        return Long.valueOf(this.written);
                    }
                });
            } catch (IOException e) {
                // The rethrown exception names the local file, and the original exception is kept
                // as its cause.
                throw (IOException) new IOException(FileUtils.copyErrorMessage(new File(localPath, fileName))).initCause(e);
            }
            finally {
                // Both streams are closed before completePendingCommand so the server's
                // transfer-end reply can be read; a refused transfer has none pending.
                if (in != null) {
                    in.close();
                }
                out.close();
                if (FTPReply.isPositivePreliminary(this.client.getReplyCode())) this.client.completePendingCommand();
            }
            partFile.commit();
        } finally {
            partFile.close();
        }
        return result;
    }

    /**
     * The caller must close the returned stream and then call completePendingCommand before
     * sending another command, as downloadFile and release do.
     */
    public final InputStream openStream(final String remotePath, final String fileName) throws IOException {
        // Binary type transfers bytes unchanged, with no ASCII line-ending conversion.
        this.client.setFileType(FTP.BINARY_FILE_TYPE);
        // A restart offset is sent only during openInputStream; all other retrievals start at
        // byte 0.
        if (this.resuming) {
            this.client.setRestartOffset(this.resumeOffset);
        }
        final String path = remotePath + fileName;
        return this.client.retrieveFileStream(path);
    }

    @Override
    public final InputStream openInputStream(long from, Long to, final String remotePath, final String fileName) throws IOException {
        // An offset of 0 sends no REST command at all.
        this.resuming = (from != 0L);
        this.resumeOffset = from;
        try {
            // The REST offset already starts the stream at from, so the slice only limits it.
            return new ByteSource() {
                @Override
                public final InputStream openStream() throws IOException {
                    return FtpFileStore.this.openStream(remotePath, fileName);
                }
            }.slice(0L, to.longValue() - from).openStream();
        } finally {
            // Clearing the flags after the stream has opened means that later downloads through
            // openStream start again at byte 0.
            this.resuming = false;
            this.resumeOffset = 0L;
        }
    }

    @Override
    public final long getFileSize(String remotePath, String fileName) throws IOException {
        List<NetworkFile> ftpFiles = this.listDirectory(remotePath);
        for (NetworkFile file : ftpFiles) {
            if (!file.getName().equals(fileName)) continue;
            return file.size;
        }
        return 0;
    }

    @Override
    public final boolean isFile(String dir, String fileName) throws IOException {
        // The name match is exact and case-sensitive. Directories and other non-file entries
        // return false.
        this.changeDirectory(dir);
        FTPFile[] entries = this.client.listFiles(dir);
        for (FTPFile file : entries) {
            if (!file.getName().equals(fileName) || !file.isFile()) continue;
            return true;
        }
        return false;
    }

    @Override
    public final boolean exists(String dir, String fileName) throws IOException {
        this.changeDirectory(dir);
        FTPFile[] entries = this.client.listFiles(dir);
        for (FTPFile file : entries) {
            if (!file.getName().equals(fileName)) continue;
            return true;
        }
        return false;
    }

    @Override
    public final boolean delete(NetDeleteTask removeTask, JobThread jobThread) throws IOException {
        try {
            List<NetworkFile> ftpFiles = this.listDirectory(removeTask.path);
            ArrayList<NetworkFile> filesToDelete = new ArrayList<NetworkFile>();
            for (NetworkFile ftpFile : ftpFiles) {
                if (!removeTask.names.contains(ftpFile.name)) continue;
                filesToDelete.add(ftpFile);
            }
            // The whole job spans the progress range 0.0 to 1.0, which deleteFiles divides among
            // the entries.
            return this.deleteFiles(jobThread, removeTask.path, filesToDelete, 0.0, 1.0);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Each entry gets an equal share of the extent. For example, an extent of 1.0 over 4 entries
     * gives 0.25 each, and a folder's children split that folder's 0.25 among themselves. An empty
     * list gives an infinite fraction, but the loop never uses it.
     */
    private boolean deleteFiles(JobThread jobThread, String remotePath, List<NetworkFile> filesToDelete, double progress, double extent) throws IOException {
        double fraction = extent / filesToDelete.size();
        String dir;
        if (StringUtils.isNullOrEmpty(remotePath)) {
            dir = "";
        } else {
            dir = remotePath;
        }
        // Appends "/" when the directory does not already end in a separator: "/pub" becomes
        // "/pub/" and "/pub/" stays the same. An empty directory stays empty, so names resolve
        // against the current working directory.
        if (dir.length() > 0 && dir.lastIndexOf(File.separator) != -1+dir.length()) {
            dir += "/";
        }
        NetworkSession.AccessMode operation = NetworkSession.AccessMode.WRITE;
        this.client.setDataTimeout(java.time.Duration.ofMillis(300000L));
        for (NetworkFile ftpFile : filesToDelete) {
            // Cancellation is checked once per entry, before the session probe and the command
            // that follow.
            jobThread.checkCancelled();
            this.ensureLoggedIn();
            // Dot entries are skipped so that the walk never reaches the parent or the current
            // folder again.
            if (ftpFile.name.equals(".") || ftpFile.name.equals("..")) continue;
            if (ftpFile.isFile) {
                new StringBuilder().append(dir).append(ftpFile.name);
                NetworkSession.AccessMode entryOperation = NetworkSession.AccessMode.WRITE;
                String path = dir + ftpFile.name;
                this.client.sendCommand(FTPCmd.DELE, path);
                // The first failed deletion ends the whole walk with false, and the remaining
                // entries are left in place.
                if (!this.checkReply()) {
                    return false;
                }
                progress += fraction;
            } else {
                String childPath = dir + ftpFile.name + File.separator;
                List<NetworkFile> ftpFiles = this.listDirectory(childPath);
                if (ftpFiles.size() > 0) {
                    NetworkSession.AccessMode entryOperation = NetworkSession.AccessMode.WRITE;
                    // The folder's children are deleted first, then the folder itself. The
                    // recursive call's result is not used here.
                    this.deleteFiles(jobThread, childPath, ftpFiles, progress, fraction);
                    this.client.removeDirectory(childPath);
                    if (!this.checkReply()) {
                        return false;
                    }
                } else {
                    NetworkSession.AccessMode entryOperation = NetworkSession.AccessMode.WRITE;
                    this.client.removeDirectory(childPath);
                    if (!this.checkReply()) {
                        return false;
                    }
                }
            }
            // Converts the fraction to a percentage; for example, 0.25 gives 25. Only deleted
            // files advance the fraction.
            jobThread.setProgress((int) (100.0 * progress));
        }
        return true;
    }

    /**
     * Lists the directory that was just changed into, drops "." and "..", and records path as each
     * entry's parent.
     */
    private List<NetworkFile> listDirectory(String path) throws IOException {
        this.changeDirectory(path);
        this.client.setDataTimeout(java.time.Duration.ofMillis(300000L));
        FTPFile[] entries = this.client.listFiles();
        // Only a listed failure code throws. Any other non-2xx listing still returns the entries
        // that were parsed.
        this.checkReply();
        ArrayList<NetworkFile> networkFiles = new ArrayList<NetworkFile>();
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].getName().equals(".") || entries[i].getName().equals("..")) continue;
            NetworkFile networkFile = new NetworkFile(entries[i].getName(), path, entries[i].isFile());
            networkFile.size = entries[i].getSize();
            networkFile.lastModified = entries[i].getTimestamp().getTimeInMillis();
            networkFiles.add(networkFile);
        }
        return networkFiles;
    }

    /**
     * Adds up the file sizes and recurses into folders through a fresh listing. Folders themselves
     * add nothing to the total.
     */
    private long computeRemoteSize(String remotePath, List<NetworkFile> files) throws IOException {
        long size = 0L;
        for (NetworkFile file : files) {
            size += file.isFile ? file.size : this.computeRemoteSize(remotePath + file.name + File.separator, this.listDirectory(remotePath + file.name + File.separator));
        }
        return size;
    }

    /**
     * A listed failure, such as 550 for a missing folder, throws and stops the calling operation.
     * Most callers do not use the boolean result.
     */
    private boolean changeDirectory(String path) throws IOException {
        this.ensureLoggedIn();
        this.client.changeWorkingDirectory(path);
        return this.checkReply();
    }

    /**
     * Mirrors downloadFiles for local sources. The running byte count is threaded through the
     * recursion and returned.
     */
    private long uploadFiles(JobThread jobThread, String localPath, String remotePath, List<String> names, long uploaded, long total) throws IOException {
        for (String fileName : names) {
            File file = new File(localPath, fileName);
            if (file.isFile()) {
                uploaded = this.uploadFile(jobThread, localPath, remotePath, fileName, uploaded, total);
                this.checkReply();
            } else {
                // Builds both child paths by appending the name and a separator, so localPath and
                // remotePath need a trailing separator to join correctly.
                String localChild = localPath + fileName + File.separator;
                String remoteChild = remotePath + fileName + File.separator;
                ArrayList<String> childNames = new ArrayList<String>();
                for (File child : FileUtils.listChildren(new File(localPath, fileName))) {
                    childNames.add(child.getName());
                }
                // The remote folder is created before its children are uploaded into it. A 2xx
                // reply or an unlisted failure both let the loop continue.
                this.makeFolder(remotePath, fileName);
                if (childNames.size() > 0) {
                    uploaded = this.uploadFiles(jobThread, localChild, remoteChild, childNames, uploaded, total);
                }
            }
            // Skips the percentage when the total is zero, which avoids dividing by zero.
            if (total <= 0) continue;
            jobThread.setProgress((int) (100 * uploaded / total));
        }
        return uploaded;
    }

    private long uploadFile(JobThread jobThread, String localPath, String remotePath, String fileName, long uploaded, long total) throws IOException {
        this.ensureLoggedIn();
        this.client.setDataTimeout(java.time.Duration.ofMillis(300000L));
        String remoteDir;
        if (StringUtils.isNullOrEmpty(remotePath)) {
            remoteDir = "";
        } else {
            remoteDir = remotePath;
        }
        // Uses the same trailing-slash rule as deleteFiles, so that the target is remoteDir plus
        // the file name.
        if (remoteDir.length() > 0 && remoteDir.lastIndexOf(File.separator) != -1+remoteDir.length()) {
            remoteDir += "/";
        }
        File file = new File(localPath, fileName);
        String target = remoteDir + fileName;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            this.client.setFileType(FTP.BINARY_FILE_TYPE);
            // Opens a data connection with STOR for the target path, after binary mode is set.
            OutputStream out = this.client.storeFileStream(target);
            try {
                // Returns the running total that started at uploaded. For example, uploaded 0 plus
                // a 300-byte file returns 300.
                return ByteStreams.readBytes(in, new ByteProcessor<Long>() {
                    private long written = uploaded;

                    @Override
                    public final boolean processBytes(byte[] buffer, int off, int count) throws IOException {
                        out.write(buffer, off, count);
                        this.written += count;
                        if (total != 0) {
                            jobThread.setProgress((int) (this.written * 100L / total));
                        }
                        return true;
                    }

                    @Override
                    public final Long getResult() {
                        return Long.valueOf(this.written);
                    }
                });
            } catch (IOException e) {
                throw (IOException) new IOException(FileUtils.copyErrorMessage(file)).initCause(e);
            }
            finally {
                out.close();
                // Runs after the output is closed so that the server's transfer-end reply,
                // normally 226, can be read.
                this.client.completePendingCommand();
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
    }

    static {
        // Maps reply codes to user-facing messages, and several codes share the same message. Only
        // codes returned by getReplyCode are ever looked up.
        replyMessages = ImmutableMap.<Integer, String>builder()
        .put(FTPReply.NEED_PASSWORD, "User name okay, need password.")
        .put(FTPReply.NEED_ACCOUNT, "Need account for login.")
        .put(FTPReply.SERVICE_NOT_AVAILABLE, "Cannot connect to remote server.")
        .put(FTPReply.CANNOT_OPEN_DATA_CONNECTION, "Cannot connect to remote server.")
        .put(FTPReply.TRANSFER_ABORTED, "Connection error occured.")
        .put(430, "Invalid username or password.")
        .put(434, "Cannot connect to remote server.")
        .put(FTPReply.FILE_ACTION_NOT_TAKEN, "Requested file action not taken.")
        .put(FTPReply.ACTION_ABORTED, "Connection error occured.")
        .put(FTPReply.INSUFFICIENT_STORAGE, "Insufficient storage space on server or file busy.")
        .put(FTPReply.NOT_LOGGED_IN, "Not logged in (check your credentials).")
        .put(FTPReply.NEED_ACCOUNT_FOR_STORING_FILES, "Not enough permissions.")
        .put(FTPReply.FILE_UNAVAILABLE, "Not enough permissions or file not found.")
        .put(FTPReply.FILE_NAME_NOT_ALLOWED, "File or directory name not allowed.")
        .put(10054, "The connection was closed by the remote host.")
        .put(10060, "Cannot connect to remote server.")
        .put(10061, "Cannot connect to remote server.")
        .put(10066, "Directory not empty.")
        .put(10068, "Too many users, server is full.").build();
    }
}
