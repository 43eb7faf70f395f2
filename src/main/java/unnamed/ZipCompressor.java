/*
 * Writes a list of files and folders into a zip archive at dest through a PartFileWriter, so the
 * data lands in a part file that is committed only after writing finishes. Without a password,
 * commons-compress streams entries recursively and progress runs from 2 to 99 by bytes copied
 * against a precomputed total. With a password, zip4j's AddFilesToZipTask writes AES-256 entries
 * and its percent is scaled into 1 to 99. progressListener, totalSize and bytesWritten are
 * instance state shared by the helpers, so one instance serves one archive call at a time.
 */
package unnamed;

import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.headers.HeaderWriter;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.Zip4jConfig;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.tasks.AddFilesToZipTask;
import net.lingala.zip4j.tasks.AsyncZipTask;
import net.lingala.zip4j.util.InternalZipConstants;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipCompressor implements ArchiveAction {

    /**
     * Set at the start of each archive call and read by collectFiles and the copy callback in
     * addFile.
     */
    ProgressReporter progressListener;

    /**
     * Computed by FileUtils.computeSize before any entry is written. It is the divisor for
     * progress in addFile.
     */
    private long totalSize;
    /**
     * Running count of bytes copied across all files, added to in addFile's write override.
     */
    private long bytesWritten;

    @Override
    public final void archive(List<File> src, File dest, ProgressReporter progressListener, String password, long maxPartSize) throws IOException {
        this.progressListener = progressListener;

        // Progress 1 marks the start. The plain path reports 2 once sizes are counted.
        progressListener.setProgress(1);
        PartFileWriter output = new PartFileWriter(dest, PlainNameResolver.INSTANCE);
        try {
            if (StringUtils.isNullOrEmpty(password)) {
                File partFile = output.partFile;

                totalSize = FileUtils.computeSize(src, this.progressListener);
                this.progressListener.setProgress(2);

                ZipArchiveOutputStream os = new ZipArchiveOutputStream(partFile);
                try {
                    for (File file : src) {
                        // Top-level items get an empty parent path, so their entry names are just
                        // their file names.
                        addEntry(os, file, "");
                    }
                } catch (Throwable t) {
                    // Closed before rethrowing, so the stream is released before output.close() runs.
                    Closeables.close(os, true);
                    throw t;
                }
                // On success the stream is closed with errors propagated, finishing the archive
                // before commit runs.
                Closeables.close(os, false);
            } else {
                try {
                    File partFile = output.partFile;

                    // Deflate at level 5, AES with a 256-bit key.
                    ZipParameters parameters = new ZipParameters();
                    parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                    parameters.setCompressionLevel(CompressionLevel.NORMAL);
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(EncryptionMethod.AES);
                    parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                    char[] pass = (StringUtils.isNullOrEmpty(password)) ? null : password.toCharArray();

                    ZipModel zipModel = new ZipModel();
                    zipModel.setZipFile(partFile);

                    ProgressMonitor listener = new ProgressMonitor() {
                        @Override
                        public void updateWorkCompleted(long bytesWritten) {
                            super.updateWorkCompleted(bytesWritten);
                            // Example: 50 percent done gives (int)(50*0.98+1.0) = 50, and 100
                            // percent gives 99.
                            progressListener.setProgress((int) (getPercentDone() * 0.98 + 1.0));
                        }
                    };
                    AddFilesToZipTask task = new AddFilesToZipTask(zipModel, pass, new HeaderWriter(),
                            new AsyncZipTask.AsyncTaskParameters(null, false, listener));

                    ArrayList<File> files = new ArrayList<File>();
                    if (!src.isEmpty()) {
                        // Only regular files are collected, so a folder that holds no files at any
                        // depth adds no entry on this path.
                        parameters.setDefaultFolderPath(src.get(0).getParent());
                        collectFiles(files, src);
                    }
                    // Names and the password are written in UTF-8.
                    task.execute(new AddFilesToZipTask.AddFilesToZipTaskParameters(files, parameters,
                            new Zip4jConfig(InternalZipConstants.CHARSET_UTF_8, InternalZipConstants.BUFF_SIZE, true)));
                } catch (ZipException e) {
                    // The library's ZipException is rethrown unchecked with the original as cause.
                    throw new RuntimeException(e);
                }
            }
            // Only reached when writing succeeded. If an exception skips it, close still runs in
            // finally without a commit.
            output.commit();
        } finally {
            output.close();
        }
    }

    private void collectFiles(ArrayList<File> files, List<File> src) throws IOException {
        // Runs on every recursive call, so cancellation is noticed at each directory level.
        progressListener.checkCancelled();
        for (File f : src) {
            if (f.isFile()) {
                files.add(f);
            } else {
                List<File> children = Arrays.asList(FileUtils.listChildren(f));
                collectFiles(files, children);
            }
        }
    }

    private void addEntry(ZipArchiveOutputStream os, File file, String parentPath) throws IOException {
        if (file.isDirectory()) {
            addDirectory(os, parentPath, file);
        } else {
            addFile(os, parentPath, file);
        }
    }

    private void addFile(final ZipArchiveOutputStream os, String parentPath, File file) throws IOException {
        // parentPath is either empty or a directory entry name ending in "/", so concatenation
        // forms the full path.
        ZipArchiveEntry entry = createEntry(parentPath + file.getName());
        // Size and time are set before putArchiveEntry so they go into the entry's header.
        entry.setSize(file.length());
        entry.setTime(file.lastModified());
        os.putArchiveEntry(entry);
        // Only the three-argument write is overridden. It forwards to os and updates progress.
        // Example: totalSize 1000 and 500 bytes written give 2 + 48500/1000 = 50.
        Files.copy(file, new FilterOutputStream(os) {
            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                os.write(buffer, offset, count);
                bytesWritten += count;
                progressListener.setProgress(2 + (int) (bytesWritten * 97 / totalSize));
            }
        });
        os.closeArchiveEntry();
    }

    private void addDirectory(ZipArchiveOutputStream os, String parentPath, File file) throws IOException {
        // The trailing slash is what marks this entry as a directory. Children use this name as
        // their prefix.
        ZipArchiveEntry entry = createEntry(parentPath + file.getName() + "/");
        // MS-DOS directory attribute
        entry.setExternalAttributes(16L);
        entry.setSize(0);
        entry.setTime(file.lastModified());
        os.putArchiveEntry(entry);
        os.closeArchiveEntry();

        File[] files = FileUtils.listChildren(file);
        for (File child : files) {
            // Recursion descends depth-first, so each folder's entry precedes its contents.
            addEntry(os, child, entry.getName());
        }
    }

    /**
     * getName is overridden so it always returns exactly the string passed in, whatever the
     * superclass stores.
     */
    private ZipArchiveEntry createEntry(final String entryName) {
        return new ZipArchiveEntry(entryName) {
            @Override
            public String getName() {
                return entryName;
            }
        };
    }
}
