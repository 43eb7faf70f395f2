package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.openintents.filemanager.network.NetworkFile;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbSession;

public final class SmbFileSystem extends NetworkSession {
    // Resolve names by broadcast and use shorter network timeouts
    static {
        Config.setProperty("jcifs.resolveOrder", "BCAST");
        Config.setProperty("jcifs.smb.client.responseTimeout", "10000");
        Config.setProperty("jcifs.netbios.retryTimeout", "200");
    }

    /**
     * Null until connect runs; host() and isAlive read it, so every URL-building method needs
     * connect first.
     */
    private UniAddress address;

    /**
     * Set by authenticate and passed to every SmbFile the class creates, so authenticate has to
     * run before any listing or transfer.
     */
    private NtlmPasswordAuthentication auth;

    public SmbFileSystem(JobThread jobThread, Context context, ServerSettings server) {
        super(jobThread, context, server);
    }

    // Turns a server error message into a readable reason; other exceptions pass through unchanged
    private static IOException translateError(final IOException exception) {
        var translated = exception;

        // Plain IOExceptions, including ones this method already produced, are returned as they
        // are, and so is an SmbException whose message already carries errorPrefix. Nested calls
        // such as copyFile, computeSize and listFiles can therefore each wrap the same failure
        // without stacking prefixes.
        if (!(exception instanceof SmbException) || exception.getMessage() != null && exception.getMessage().contains(errorPrefix)) {
            return exception;
        }

        var error = (SmbException) exception;
        var reply = error.getNtStatus();
        var message = exception.getMessage();
        String reason = null;

        // The checks are case-sensitive substring matches and the first match wins. Any other
        // non-null message falls through to "Connection error occured.", so only a null message
        // leaves reason null and the exception untranslated.
        if (message != null) {
            if (message.contains("The device is not ready.")) {
                reason = "Connection error occured.";
            } else if (message.contains("The specified network password is not correct.") || message.contains("Bad password.")) {
                reason = "User name okay, need password.";
            } else if (message.contains("Network access is denied.") || message.contains("The network name cannot be found.") || message.contains("The specified network name is no longer available.")) {
                reason = "Cannot connect to remote server.";
            } else if (message.contains("The password of this user has expired.") || message.contains("Logon failure: unknown user name or bad password.") || message.contains("Logon failure: the specified account password has expired.") || message.contains("The user must change his password before he logs on the first time.")) {
                reason = "Invalid username or password.";
            } else if (message.contains("The process cannot access the file because it is being used by another process.") || message.contains("Not enough storage is available to process this command.") || message.contains("The disk is full.")) {
                reason = "Insufficient storage space on server or file busy.";
            } else if (message.contains("Access is denied") || message.contains("The client does not have the necessary access rights to perform the requested function.") || message.contains("The media is write protected.") || message.contains("Not enough permissions.")) {
                reason = "Not enough permissions.";
            } else if (message.contains("The system cannot find the file specified.")) {
                reason = "Not enough permissions or file not found.";
            } else if (message.contains("The file exists.") || message.contains("Cannot create a file when that file already exists.")) {
                reason = "Cannot create a file when that file already exists.";
            } else if (message.contains("There are currently no logon servers available to service the logon request.") || message.contains("Logon failure: user account restriction.") || message.contains("Logon failure: account logon time restriction violation.") || message.contains("Logon failure: user not allowed to log on to this computer.") || message.contains("Logon failure: account currently disabled.") || message.contains("This user account has expired.") || message.contains("The user is not allowed to log on from this workstation.") || message.contains("The user is not allowed to log on at this time.")) {
                reason = "Not logged in (check your credentials).";
            } else if (message.contains("The directory is not empty.")) {
                reason = "Directory not empty.";
            } else if (message.contains("The filename, directory name, or volume label syntax is incorrect.") || message.contains("The directory name is invalid.")) {
                reason = "File or directory name not allowed.";
            } else if (message.contains("No more connections can be made to this remote computer at this time because there are already as many connections as the computer can accept.")) {
                reason = "Too many users, server is full.";
            } else if (message.contains("The specified user does not exist.")) {
                reason = "The specified user does not exist.";
            } else if (message.contains("The specified domain did not exist.")) {
                reason = "The specified domain did not exist.";
            } else if (message.contains("The system cannot find the path specified.")) {
                reason = "The specified path is invalid.";
            } else if (message.contains("Invalid operation")) {
                reason = "Invalid operation.";
            } else {
                reason = "Connection error occured.";
            }
        }

        // For example, "The directory is not empty." becomes errorPrefix + "Directory not empty.,
        // with smb reply code: " + the NT status, and the original exception is kept as the cause.
        if (!StringUtils.isEmpty(reason)) {
            translated = (IOException) new IOException(errorPrefix + reason + ", with smb reply code: " + reply).initCause(exception);
        } 

        return translated;
    }

    @Override
    public final boolean connect() throws IOException {
        try {
            // The name to resolve is taken from connectionInfo.proxyUser. The resulting address
            // serves both the logon and every URL.
            address = UniAddress.getByName(connectionInfo.proxyUser);
        } catch (IOException exception) {
            throw translateError(exception);
        }

        return true;
    }

    @Override
    public final boolean authenticate(final String password) throws IOException {
        try {
            // When connectionInfo.showHidden is set, the anonymous credentials are used. Otherwise
            // connectionInfo.host, the username and the given password form the NTLM credentials.
            if (connectionInfo.showHidden) {
                auth = NtlmPasswordAuthentication.ANONYMOUS;
            } else {
                auth = new NtlmPasswordAuthentication(connectionInfo.host, connectionInfo.username, password);
            }

            // A port of zero or less falls back to the library's default logon port; host()
            // applies the same rule to the URLs.
            if (connectionInfo.port > 0) {
                SmbSession.logon(address, connectionInfo.port, auth);
            } else {
                SmbSession.logon(address, auth);
            }
        } catch (IOException exception) {
            throw translateError(exception);
        }

        return true;
    }

    /**
     * The host part of the smb:// URLs, with the port the logon uses when one is set.
     */
    private String host() {
        return connectionInfo.port > 0 ? address.getHostAddress() + ":" + connectionInfo.port : address.getHostAddress();
    }

    @Override
    public final boolean isAlive() throws IOException {
        try {
            // Returns false only when there is no address or the root listing is null. A failed
            // listing throws a translated exception instead, so the reconnect branches in callers
            // do not catch a dropped link.
            return address != null ? new SmbFile(new StringBuffer("smb://").append(host()).append("/").toString(), auth).listFiles("*") != null : false;
        } catch (IOException exception) {
            throw translateError(exception);
        }
    }

    /**
     * The path is appended directly after the host, so it has to start with a separator. It also
     * becomes the parent path of each returned entry.
     */
    private List<NetworkFile> listFiles(final String path) throws IOException {
        var list = new ArrayList<NetworkFile>();

        try {
            for (SmbFile child : new SmbFile(new StringBuffer("smb://").append(host()).append(path).toString(), auth).listFiles("*")) {
                var name = child.getName();
                // Directory names from the listing end in a separator. It is cut off so that names
                // match the plain names in delete and copy requests; "docs/" becomes "docs".
                if (name.lastIndexOf(File.separator) == name.length() - File.separator.length()) {
                    name = name.substring(0, name.length() - File.separator.length());
                }

                // The isFile flag is the negation of isDirectory, so anything that is not a
                // directory counts as a file.
                var file = new NetworkFile(name, path, !child.isDirectory());
                file.size = child.length();
                file.lastModified = child.lastModified();

                list.add(file);
            }
        } catch (IOException exception) {
            throw translateError(exception);
        }

        return list;
    }

    /**
     * Adds up file sizes, descending into every directory with a fresh server listing. For
     * example, a 10-byte file plus a folder holding files of 5 and 7 bytes gives 10 + (5 + 7) =
     * 22.
     */
    private long computeSize(final String path, final List<NetworkFile> files) throws IOException {
        try {
            var size = 0l;

            for (NetworkFile file : files) {
                // A child path is path + name + separator. The caller's path therefore has to end
                // with a separator, or the name runs into the previous segment.
                size += file.isFile ? file.size : computeSize(new StringBuffer(path).append(file.name).append(File.separator).toString(),
                        listFiles(new StringBuffer(path).append(file.name).append(File.separator).toString()));
            }

            return size;
        } catch (IOException exception) {
            throw translateError(exception);
        }
    }

    @Override
    public final boolean renameFile(final String path, final String from, final String to) throws IOException {
        new StringBuilder().append(path).append(File.separator).append(from);
        AccessMode access = AccessMode.WRITE;
        try {
            // Here the separator is inserted between path and name, unlike the listing and file
            // methods, which concatenate them directly.
            var origin = new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(File.separator).append(from).toString(), auth);
            var destination = new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(File.separator).append(to).toString(), auth);

            origin.renameTo(destination);
        } catch (IOException exception) {
            throw translateError(exception);
        }

        return true;
    }

    @Override
    public final boolean delete(final NetDeleteTask request, final JobThread progress) throws IOException {
        try {
            // Only entries that the server listing contains and whose names appear in
            // request.names are deleted. Requested names missing from the share are skipped
            // without error, and duplicates in the request do not repeat a deletion.
            List<NetworkFile> files = listFiles(request.path);
            List<NetworkFile> deleting = new ArrayList<>();

            for (NetworkFile file : files) {
                if (request.names.contains(file.name)) {
                    deleting.add(file);
                }
            }

            // The whole delete is reported on a 0 to 1 progress range, which deleteRecursive
            // scales to 0 to 100.
            deleteRecursive(progress, request.path, deleting, 0, 1);
        } catch (IOException exception) {
            throw translateError(exception);
        }

        return true;
    }

    private boolean deleteRecursive(final JobThread progress, final String path, final List<NetworkFile> files, double startPercent, final double endPercent) throws IOException {
        // Each entry gets an equal share of the range from startPercent to endPercent. With 0 to 1
        // and 4 entries, each adds 0.25, which is reported as 25, 50, 75, 100. An empty list gives
        // infinity, but then the loop never runs.
        var percent = (endPercent - startPercent) / files.size();

        var base = StringUtils.isEmpty(path) ? "" : path;
        // A non-empty path gets a trailing "/" so that base + name forms a valid path. A null or
        // empty path gives "", which puts the name straight after the host.
        if (base.length() > 0 && base.lastIndexOf(File.separator) != base.length() - File.separator.length()) {
            base += "/";
        }

        AccessMode access = AccessMode.WRITE;
        for (NetworkFile file : files) {
            // Cancellation is checked once per entry, so a large single file is not interrupted
            // midway.
            progress.checkCancelled();

            // A reconnect happens only when isAlive returns false, using the stored password.
            if (!isAlive()) {
                connect();
                authenticate(connectionInfo.password);
            }

            // "." and ".." are skipped so that the recursion never climbs to the parent or loops
            // on itself.
            if (file.name.equals(".") || file.name.equals("..")) {
                continue;
            }

            if (file.isFile) {
                new StringBuilder().append(base).append(file.name);
                AccessMode entryAccess = AccessMode.WRITE;
                new SmbFile(new StringBuffer("smb://").append(host()).append(base).append(file.name).toString(), auth).delete();

                startPercent += percent;
            } else {
                var nextPath = new StringBuffer(base).append(file.name).append(File.separator).toString();
                var nextFiles = listFiles(nextPath);

                // Children are deleted before the directory, because a non-empty directory cannot
                // be removed. The directory's share of the progress range is handed down to the
                // recursive call.
                if (nextFiles.size() > 0) {
                    AccessMode entryAccess = AccessMode.WRITE;
                    deleteRecursive(progress, nextPath, nextFiles, startPercent, startPercent + percent);
                    new SmbFile(new StringBuffer("smb://").append(host()).append(nextPath).toString(), auth).delete();
                } else {
                    AccessMode entryAccess = AccessMode.WRITE;
                    new SmbFile(new StringBuffer("smb://").append(host()).append(nextPath).toString(), auth).delete();
                }
            }

            progress.setProgress((int) (100 * startPercent));
        }

        return true;
    }

    @Override
    public final boolean copyFile(NetCopyTask request, final JobThread progress) throws IOException {
        try {
            // A toIndex of 0 takes the download branch: remote source, local target. A fromIndex
            // of 0 takes the upload branch. If neither is 0, nothing is copied and true is still
            // returned.
            if (request.toIndex == 0) {
                List<NetworkFile> all = listFiles(request.source);
                List<NetworkFile> files = new ArrayList<>();

                for (NetworkFile remoteFile : all) {
                    if (request.files.contains(remoteFile.name)) {
                        files.add(remoteFile);
                    }
                }

                // The total byte count is computed before any transfer, so progress can be
                // reported as a share of the whole job.
                var size = computeSize(request.source, files);
                downloadFiles(progress, request.source, request.target, files, 0, size);
            } else if (request.fromIndex == 0) {
                AccessMode access = AccessMode.WRITE;
                // For uploads, the total comes from the local files, sized by
                // FileUtils.computeSize.
                var localFile = new File[request.files.size()];

                for (var i = 0; i < request.files.size(); i++) {
                    localFile[i] = new File(request.source, request.files.get(i));
                }

                var size = FileUtils.computeSize(localFile, progress);
                uploadFiles(progress, request.source, request.target, request.files, 0, size);
            }
        } catch (IOException exception) {
            throw translateError(exception);
        }

        return true;
    }

    /**
     * The running byte count is passed in and returned, so nested directories keep adding to one
     * total. The size > 0 guard avoids dividing by zero when every file is empty.
     */
    private long downloadFiles(final JobThread progress, final String source, final String target, final List<NetworkFile> files, long downloaded, final long size) throws IOException {
        for (NetworkFile file : files) {
            var targetFile = new File(target, file.name);

            if (!file.isFile) {
                var nextPath = new StringBuffer(source).append(file.name).append(File.separator).toString();
                // The local folder is created first, and its returned path, not targetFile,
                // becomes the target for the children.
                var nextTarget = FolderChildCreator.createFolders(targetFile, FileManagerNameResolver.instance).getPath();
                var nextFiles = listFiles(nextPath);

                // An empty remote directory still gets its local folder, but nothing is listed
                // into it.
                if (nextFiles.size() > 0) {
                    downloaded = downloadFiles(progress, nextPath, nextTarget, nextFiles, downloaded, size);
                }
            } else {
                downloaded = downloadFile(progress, source, target, file.name, downloaded, size);
            }

            if (size > 0) {
                progress.setProgress((int) (100 * downloaded / size));
            }
        }

        return downloaded;
    }

    private long downloadFile(final JobThread progress, final String source, final String target, final String filename, final long downloaded, final long size) throws IOException {
        // Each file checks the link before it starts, so a session that drops between files is
        // re-established with the stored password.
        if (!isAlive()) {
            connect();
            authenticate(connectionInfo.password);
        }

        new StringBuilder().append(source).append(filename);
        AccessMode access = AccessMode.READ;
        // Bytes go to the part file. commit runs only after the whole stream is read and both
        // streams are closed, and close in the finally releases the part file on both success and
        // failure.
        var partial = new PartFileWriter(new File(target, filename), FileManagerNameResolver.instance);
        try {
            var output = new FileOutputStream(partial.partFile);
            long count;
            InputStream input = null;
            try {
                input = openInputStream(source, filename);
                // transferred starts at the running total, so the returned count is the cumulative
                // total, not this file's size. For example, 500 bytes already copied plus a
                // 500-byte chunk of a 2000-byte job gives 1000, reported as 50.
                count = ByteStreams.readBytes(input, new ByteProcessor<Long>() {
                    private long transferred = downloaded;

                    @Override
                    public final boolean processBytes(byte[] chunk, int off, int length) throws IOException {
                        output.write(chunk, off, length);

                        transferred += length;

                        if (size != 0) {
                            progress.setProgress((int) (100 * transferred / size));
                        }

                        return true;
                    };

                    @Override
                    public final Long getResult() {
                        return transferred;
                    }
                });
            } catch (IOException exception) {
                // Failures while opening or reading the remote stream are replaced by the copy
                // error for the local target, not by translateError, with the original exception
                // kept as the cause.
                throw (IOException) new IOException(FileUtils.copyErrorMessage(new File(target, filename))).initCause(exception);
            } finally {
                if (input != null) {
                    input.close();
                }

                output.close();
            }

            // Only a complete download replaces the target file
            partial.commit();
            return count;
        } finally {
            partial.close();
        }
    }

    public final InputStream openInputStream(final String path, final String filename) throws IOException {
        // Path and filename are joined with no separator, so the path must end with one. The same
        // holds for getFileSize and isFile.
        return new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(filename).toString(), auth).getInputStream();
    }

    @Override
    public final InputStream openInputStream(final long from, final Long to, final String path, final String filename) throws IOException {
        // Every openStream opens a new SMB stream. slice skips `from` bytes and then limits the
        // length to `to - from`; for example, from 100 and to 300 yields 200 bytes starting at
        // offset 100.
        return new ByteSource() {
            @Override
            public final InputStream openStream() throws IOException {
                return openInputStream(path, filename);
            };
        }.slice(from, to - from).openStream();
    }

    @Override
    public final long getFileSize(final String path, final String filename) throws IOException {
        try {
            return new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(filename).toString(), auth).length();
        } catch (IOException exception) {
            throw translateError(exception);
        }
    }

    /**
     * Mirrors downloadFiles for local sources. A local entry that is not a regular file is treated
     * as a directory, created on the share and then descended into.
     */
    private long uploadFiles(final JobThread progress, final String source, final String target, final List<String> files, long uploaded, final long size) throws IOException {
        for (String file : files) {
            if (new File(source, file).isFile()) {
                uploaded = uploadFile(progress, source, target, file, uploaded, size);
            } else {
                var nextSource = new StringBuffer(source).append(file).append(File.separator).toString();
                var nextTarget = new StringBuffer(target).append(file).append(File.separator).toString();

                List<String> names = new ArrayList<>();
                // Child names are collected before recursing. An empty local directory is still
                // passed to makeFolder, but nothing is uploaded into it.
                for (File sourceFile : FileUtils.listChildren(new File(source, file))) {
                    names.add(sourceFile.getName());
                }
                makeFolder(target, file);

                if (names.size() > 0) {
                    uploaded = uploadFiles(progress, nextSource, nextTarget, names, uploaded, size);
                }
            }

            // Progress is refreshed after each entry, on top of the per-chunk updates inside
            // uploadFile.
            if (size > 0) {
                progress.setProgress((int) (100 * uploaded / size));
            }
        }

        return uploaded;
    }

    private long uploadFile(final JobThread progress, final String source, final String target, final String filename, final long uploaded, final long size) throws IOException {
        if (!isAlive()) {
            connect();
            authenticate(connectionInfo.password);
        }

        // This is the same trailing-separator rule as in deleteRecursive: target "dir" becomes
        // "dir/", so the remote path is "dir/" + filename.
        var base = StringUtils.isEmpty(target) ? "" : target;
        if (base.length() > 0 && base.lastIndexOf(File.separator) != base.length() - File.separator.length()) {
            base += "/";
        }

        var sourceFile = new File(source, filename);
        var targetFile = base + filename;

        InputStream input = null;

        try {
            input = new FileInputStream(sourceFile);

            // The remote output is opened only after the local input opens. If the local file
            // cannot be read, no remote file is created.
            var output = new SmbFileOutputStream(new SmbFile(new StringBuffer("smb://").append(host()).append(targetFile).toString(), auth));
            try {
                // The returned value is the cumulative total starting from uploaded, which
                // uploadFiles feeds into the next file.
                return ByteStreams.readBytes(input, new ByteProcessor<Long>() {
                    private long transferred = uploaded;

                    @Override
                    public final boolean processBytes(byte[] chunk, int off, int length) throws IOException {
                        output.write(chunk, off, length);

                        transferred += length;

                        if (size != 0) {
                            progress.setProgress((int) (100 * transferred / size));
                        }

                        return true;
                    }

                    @Override
                    public final Long getResult() {
                        return transferred;
                    }
                });
            } catch (IOException exception) {
                // Read and write failures are reported with the copy error for the local source
                // file and keep the original exception as the cause.
                throw (IOException) new IOException(FileUtils.copyErrorMessage(sourceFile)).initCause(exception);
            } finally {
                output.close();
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    @Override
    public final String makeFolder(final String path, final String filename) throws IOException {
        AccessMode access = AccessMode.WRITE;
        try {
            // Creates path + separator + filename on the share. The mkdir result is not checked
            // beyond the exception it may throw, which is translated.
            var child = new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(File.separator).append(filename).toString(), auth);
            child.mkdir();
            return child.getName();
        } catch (IOException exception) {
            throw translateError(exception);
        }
    }

    @Override
    public final boolean isFile(final String path, final String filename) throws IOException {
        try {
            return new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(filename).toString(), auth).isFile();
        } catch (IOException exception) {
            throw translateError(exception);
        }
    }

    @Override
    public final boolean exists(final String path, final String filename) throws IOException {
        try {
            return new SmbFile(new StringBuffer("smb://").append(host()).append(path).append(filename).toString(), auth).canWrite();
        } catch (IOException exception) {
            throw translateError(exception);
        }
    }

    @Override
    public final boolean closeConnection() throws IOException {
        // There is nothing to close here: address and auth stay set, and each operation opens its
        // own SmbFile.
        return true;
    }

    @Override
    public final boolean logout() throws IOException {
        return true;
    }

    @Override
    public final String getAccountName(final String accessToken) throws IOException {
        // No account name is known for this connection type, so the method returns null.
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projections) throws IOException {
        // Blocks while busy is true, polling once a second. An interrupt abandons the query
        // and returns null.
        while (busy) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
                return null;
            }
        }

        // All listing options come from the URI query parameters. network_path is the server path
        // to list, and parent_path is recorded as the parent of each row.
        var path = uri.getQueryParameter("network_path");
        var parentPath = uri.getQueryParameter("parent_path");
        var multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));

        var sort = uri.getQueryParameter("sort_by");
        var ascending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));

        var files = new ArrayList<NetworkFile>();
        try {
            // The link is checked before listing, so a query after an idle period logs on again
            // with the stored password.
            if (!isAlive()) {
                connect();
                authenticate(connectionInfo.password);
            }

            for (SmbFile child : new SmbFile(new StringBuffer("smb://").append(host()).append(path).toString(), auth).listFiles("*")) {
                var type = child.getType();
                // Printers, named pipes and communication devices are left out, so only shares,
                // directories and files reach the cursor.
                if (type == SmbFile.TYPE_PRINTER || type == SmbFile.TYPE_NAMED_PIPE || type == SmbFile.TYPE_COMM) {
                    continue;
                }

                var name = child.getName();
                if (name.lastIndexOf(File.separator) == name.length() - File.separator.length()) {
                    name = name.substring(0, name.length() - File.separator.length());
                }

                var file = new NetworkFile(name, parentPath, !child.isDirectory());
                // Two-letter access string: "R" or "-", then "W" or "-"; attribute bit 1 marks read-only
                file.permissions = new StringBuilder().append(child.getType() == SmbFile.TYPE_NAMED_PIPE ? "R" : child.canWrite() ? "R" : "-").append(child.getType() == SmbFile.TYPE_NAMED_PIPE ? "W" : child.canWrite() && (child.getAttributes() & SmbFile.ATTR_READONLY) == 0 ? "W" : "-").toString();
                file.lastModified = child.getDate();
                file.size = child.length();

                files.add(file);
            }

            // Rows are sorted by the requested key and direction before the cursor is built.
            FileSorter.sort(files, sort, ascending);

            return buildListingCursor(files, projections, multiSelect, path, parentPath, null);
        } catch (IOException exception) {
            // A listing error does not throw. The rows gathered before the failure are returned,
            // together with the translated error, in the cursor.
            return buildListingCursor(files, projections, multiSelect, path, parentPath, translateError(exception));
        }
    }

    @Override
    public final String getShareLink(String link) {
        // No share link exists for this connection type, so the method returns null.
        return null;
    }

    @Override
    public final boolean supportsRanges() {
        // True because openInputStream with from and to can serve byte ranges by slicing the
        // remote stream.
        return true;
    }
}
