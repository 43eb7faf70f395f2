/*
 * Copies files between a local folder and a network session, and deletes network entries,
 * reporting progress to a JobThread. copyFile picks a direction: downloads when toIndex is 0,
 * uploads when fromIndex is 0. It first totals the bytes involved, then walks the tree recursively
 * while carrying a running byte count, so the percentage shares one denominator across nested
 * folders. Before each transfer or delete step the session is reconnected and re-authenticated if
 * isAlive reports false. Downloads go through a PartFileWriter part file that is committed only
 * after a successful copy; the connection and query overrides return fixed values.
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

import org.openintents.filemanager.network.NetworkFile;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

/**
 * Session subclass whose copy and delete logic builds on the connect, authenticate, isAlive and
 * makeFolder overrides at the end of the class.
 */
public final class NetworkFileCopier extends NetworkSession {
    public NetworkFileCopier(JobThread jobThread, Context context, ServerSettings serverSettings) {
        super(jobThread, context, serverSettings);
    }

    /**
     * Sums entry sizes: a file adds its own size, and a folder adds whatever the recursive call
     * returns for its child path (path + name + separator). For example, files of 10 and 20 bytes
     * give 30.
     */
    private long calculateSize(String path, List<NetworkFile> networkFiles) throws IOException {
        long size = 0;
        for (NetworkFile networkFile : networkFiles) {
            if (networkFile.isFile) {
                size += networkFile.size;
            } else {
                String childPath = path + networkFile.name + File.separator;
                new StringBuilder().append(path).append(networkFile.name).append(File.separator);
                size += calculateSize(childPath, new ArrayList());
            }
        }
        return size;
    }

    @Override
    public final boolean delete(NetDeleteTask task, JobThread jobThread) throws IOException {
        try {
            List<NetworkFile> files = new ArrayList();
            List<NetworkFile> selectedFiles = new ArrayList();
            for (NetworkFile file : files) {
                if (task.names.contains(file.name)) {
                    selectedFiles.add(file);
                }
            }
            deleteFiles(jobThread, task.path, selectedFiles, 0D, 1D);
            return true;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Splits the progress range evenly across the entries. With start 0, end 1 and four entries
     * each weight is 0.25, so after two files progress is 0.5 and 50 is reported. An empty list
     * gives an infinite weight, but the loop then never runs.
     */
    private boolean deleteFiles(JobThread jobThread, String path, List<NetworkFile> networkFiles, double progressStart, double progressEnd) throws IOException {
        path = StringUtils.isEmpty(path) ? "" : path;
        // Appends "/" when the path does not already end with the separator, so "docs" becomes
        // "docs/". An empty path stays empty, so joined names remain relative.
        if (path.length() > 0 && path.lastIndexOf(File.separator) != path.length() - 1) {
            path = path + "/";
        }
        double progress = progressStart;
        double fileWeight = (progressEnd - progressStart) / networkFiles.size();
        for (NetworkFile networkFile : networkFiles) {
            jobThread.checkCancelled();
            // Reopens and re-authenticates the session with the stored password before handling an
            // entry whenever it is not alive.
            if (!isAlive()) {
                connect();
                authenticate(connectionInfo.password);
            }
            // Skips the current-folder and parent-folder entries so the walk never revisits itself
            // or climbs upward.
            if (networkFile.name.equals(".")) {
                continue;
            }
            if (networkFile.name.equals("..")) {
                continue;
            }
            if (networkFile.isFile) {
                progress += fileWeight;
            } else {
                String childPath = path + networkFile.name + File.separator;
                List<NetworkFile> files = new ArrayList();
                // A folder recurses over its own sub-range, from progress to progress +
                // fileWeight, so nested progress stays inside this entry's share.
                if (files.size() > 0) {
                    deleteFiles(jobThread, childPath, files, progress, progress + fileWeight);
                }
            }
            // Scales the 0..1 fraction to a percentage; the cast truncates, so 0.333 reports 33.
            jobThread.setProgress((int) (100D * progress));
        }
        return true;
    }

    @Override
    public final boolean copyFile(NetCopyTask request, JobThread jobThread) throws IOException {
        try {
            if (request.toIndex == 0) {
                List<NetworkFile> files = new ArrayList();
                List<NetworkFile> selectedFiles = new ArrayList();
                for (NetworkFile file : files) {
                    if (request.files.contains(file.name)) {
                        selectedFiles.add(file);
                    }
                }
                // The total is computed before any transfer, so every percentage below is measured
                // against the same byte count.
                long size = calculateSize(request.source, selectedFiles);
                downloadFiles(jobThread, request.source, request.target, selectedFiles, 0L, size);
            } else if (request.fromIndex == 0) {
                // Builds local File objects from the source folder and each requested name so
                // FileUtils.computeSize can total them.
                File[] fs = new File[request.files.size()];
                for (int i = 0; i < request.files.size(); i++) {
                    fs[i] = new File(request.source, request.files.get(i));
                }
                long size = FileUtils.computeSize(fs, jobThread);
                uploadFiles(jobThread, request.source, request.target, request.files, 0L, size);
            }
            return true;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Returns the running byte count. Each downloaded file returns the updated total, and each
     * folder is created locally through FolderChildCreator, whose resulting path becomes the child
     * destination.
     */
    private long downloadFiles(JobThread jobThread, String path, String dstPath, List<NetworkFile> networkFiles, long progress, long size) throws IOException {
        for (NetworkFile networkFile : networkFiles) {
            // Names such as "../x" or "a/b" fail isSingleName and are skipped, so a remote name
            // cannot place output outside dstPath.
            if (!isSingleName(networkFile.name)) {
                continue;
            }
            File dst = new File(dstPath, networkFile.name);
            if (networkFile.isFile) {
                progress = downloadFile(jobThread, dstPath, networkFile.name, progress, size);
            } else {
                String childPath = path + networkFile.name + File.separator;
                String childDstPath = FolderChildCreator.createFolders(dst, FileManagerNameResolver.instance).getPath();
                List<NetworkFile> files = new ArrayList();
                if (files.size() > 0) {
                    progress = downloadFiles(jobThread, childPath, childDstPath, files, progress, size);
                }
            }
            // The size guard avoids dividing by zero; 150 of 600 bytes reports 25.
            if (size > 0) {
                jobThread.setProgress((int) (progress * 100L / size));
            }
        }
        return progress;
    }

    /**
     * Accepts only a non-empty name that is neither "." nor ".." and contains neither '/' nor the
     * platform separator.
     */
    private static boolean isSingleName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Writes into the part file and commits only after the stream closes without an exception,
     * while the finally block closes the writer in every case. The result includes the bytes
     * counted before this file.
     */
    private long downloadFile(JobThread jobThread, String dstPath, String name, long progress, final long size) throws IOException {
        if (!isAlive()) {
            connect();
            authenticate(connectionInfo.password);
        }
        PartFileWriter partWriter = new PartFileWriter(new File(dstPath, name), FileManagerNameResolver.instance);
        try {
            OutputStream out = new FileOutputStream(partWriter.partFile);
            Long copied;
            try {
                InputStream is = null;
                // Counts bytes on top of the progress reached before this file
                ByteProcessor<Long> callback = new ByteProcessor<Long>() {
                    // Starting at the incoming progress makes the result cumulative: 1000 bytes
                    // already done plus 500 written returns 1500.
                    private long written = progress;

                    @Override
                    public final Long getResult() {
                        return Long.valueOf(this.written);
                    }

                    @Override
                    public final boolean processBytes(byte[] buffer, int off, int length) throws IOException {
                        out.write(buffer, off, length);
                        this.written += length;
                        // Progress is reported after every chunk, skipped when the total size is
                        // 0.
                        if (size != 0) {
                            jobThread.setProgress((int) (this.written * 100L / size));
                        }
                        return true;
                    }
                };

                copied = ByteStreams.readBytes(is, callback);
            } catch (IOException e) {
                // Replaces the failure with a message naming the destination file, keeping the
                // original exception as the cause.
                IOException ex = new IOException(FileUtils.copyErrorMessage(new File(dstPath, name)));
                ex.initCause(e);
                throw ex;
            } finally {
                // The output is closed before commit, so the part file is complete when it is
                // promoted.
                out.close();
            }
            partWriter.commit();
            return copied;
        } finally {
            partWriter.close();
        }
    }

    /**
     * For a local folder, lists its children and creates the remote folder with
     * makeFolder(dstPath, name) before recursing with childDstPath = dstPath + name + separator.
     */
    private long uploadFiles(JobThread jobThread, String path, String dstPath, List<String> names, long progress, long size) throws IOException {
        for (String name : names) {
            if ((new File(path, name)).isFile()) {
                // The running count is replaced by uploadFile's return value rather than added to
                // it.
                progress = uploadFile(path, dstPath, name);
            } else {
                String childPath = path + name + File.separator;
                String childDstPath = dstPath + name + File.separator;
                List<String> childNames = new ArrayList<String>();
                File[] children = FileUtils.listChildren(new File(path, name));
                for (File child : children) {
                    childNames.add(child.getName());
                }
                makeFolder(dstPath, name);
                if (childNames.size() > 0) {
                    progress = uploadFiles(jobThread, childPath, childDstPath, childNames, progress, size);
                }
            }
            if (size > 0) {
                jobThread.setProgress((int) (progress * 100L / size));
            }
        }
        return progress;
    }

    private long uploadFile(String path, String dstPath, String fn) throws IOException {
        // Reconnects and re-authenticates before each upload whenever the session is not alive.
        if (!isAlive()) {
            connect();
            authenticate(connectionInfo.password);
        }
        // Same normalization as in deleteFiles, so dstPath can be joined directly with a
        // file name.
        dstPath = StringUtils.isEmpty(dstPath) ? "" : dstPath;
        if (dstPath.length() > 0 && dstPath.lastIndexOf(File.separator) != dstPath.length() - 1) {
            dstPath = dstPath + "/";
        }
        File f = new File(path, fn);
        new StringBuilder().append(dstPath).append(fn);

        Long progress = null;

        InputStream is = null;
        try {
            is = new FileInputStream(f);

            return progress.longValue();
        } finally {
            // The input stream is closed even when the return throws.
            if (is != null) is.close();
        }
    }

    @Override
    public final boolean exists(String folder, String name) throws IOException {
        return false;
    }

    @Override
    public final boolean supportsRanges() {
        // Reports that ranged reads are supported.
        return true;
    }

    @Override
    public final boolean connect() throws IOException {
        // Reports success without doing any work; authenticate below behaves the same way.
        return true;
    }

    @Override
    public final boolean authenticate(String password) throws IOException {
        return true;
    }

    @Override
    public final boolean logout() throws IOException {
        return true;
    }

    @Override
    public final boolean isAlive() throws IOException {
        // Always returns false, so the reconnect branches in deleteFiles, downloadFile and
        // uploadFile run on every entry.
        return false;
    }

    @Override
    public final boolean closeConnection() throws IOException {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection) throws IOException {
        // Returns no cursor for any query.
        return null;
    }

    @Override
    public final boolean renameFile(String folder, String oldName, String newName) throws IOException {
        return false;
    }

    @Override
    public final long getFileSize(String folder, String fn) throws IOException {
        return 0;
    }

    @Override
    public final boolean isFile(String folder, String name) throws IOException {
        return false;
    }

    @Override
    public final String getAccountName(String accessToken) throws IOException {
        return null;
    }

    @Override
    public final InputStream openInputStream(long from, Long to, String folder, String fn) throws IOException {
        return null;
    }

    @Override
    public final String makeFolder(String folder, String fn) throws IOException {
        // Returns null; uploadFiles ignores this return value.
        return null;
    }

    @Override
    public final String getShareLink(String path) throws IOException {
        return null;
    }
}
