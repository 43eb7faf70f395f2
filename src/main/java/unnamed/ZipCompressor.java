package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zips files or directories into dest through a part file. The part file is committed only when
 * writing finishes without exception.
 */
public class ZipCompressor implements ArchiveAction {

    /**
     * Looked up once. If it is null, rafField.get in openZipOutput throws, the failure is logged,
     * and the stream is used as constructed.
     */
    private static Field rafField = findRafField();

    ProgressReporter progressListener;

    private long totalSize;
    private long bytesWritten;

    @Override
    public final void archive(List<File> src, File dest, ProgressReporter progressListener, String password, long timeout) throws IOException {
        this.progressListener = progressListener;

        // Progress is 1 at start and 2 after sizing, then rises from 2 to 99 while copying.
        progressListener.setProgress(1);
        PartFileWriter o = new PartFileWriter(dest, FileAccess.INSTANCE);
        try {
            // The unencrypted path writes directory entries too; the encrypted path adds only
            // files.
            if (StringUtils.isNullOrEmpty(password)) {
                File partFile = o.partFile;

                totalSize = FileUtils.computeSize(src, this.progressListener);
                this.progressListener.setProgress(2);

                ZipEntryOutputStream os = openZipOutput(partFile);
                try {
                    for (File file : src) {
                        addEntry(os, file, "");
                    }
                } catch (Throwable t) {
                    // Closed before rethrowing, so the stream is released before o.close() runs.
                    CloseHelper.close(os, true);
                    throw t;
                }
                CloseHelper.close(os, false);
            } else {
                try {
                    File partFile = o.partFile;

                    CompressionParameters parameters = new CompressionParameters();
                    parameters.compressionMethod = 8;
                    parameters.compressionLevel = 5;
                    parameters.encryptFiles = true;
                    parameters.encryptionMethod = 99;
                    parameters.keyStrength = 3;
                    parameters.password = (StringUtils.isNullOrEmpty(password)) ? null : password.getBytes(CharsetConstants.DEFAULT.name());

                    ArchiveModel header = new ArchiveModel();
                    header.zipFilePath = partFile.getPath();
                    header.fileNameCharset = "UTF8";
                    ArchiveWriter os = new ArchiveWriter(header);

                    ArchiveProgress listener = new ArchiveProgress() {
                        @Override
                        public void bytesProcessed(long bytesWritten) {
                            super.bytesProcessed(bytesWritten);
                            // Example: percentDone 50 gives 50 * 0.98 + 1 = 50.
                            progressListener.setProgress((int) (percentDone * 0.98 + 1.0));
                        }
                    };

                    ArrayList<File> files = new ArrayList<File>();
                    if (!src.isEmpty()) {
                        // The root folder comes from the first source only.
                        parameters.rootFolder = src.get(0).getParent();
                        collectFiles(files, src);
                    }
                    os.addFiles(files, parameters, listener);
                } catch (ArchiveFormatException e) {
                    throw new RuntimeException(e);
                }
            }
            o.commit();
        } finally {
            o.close();
        }
    }

    /**
     * Flattens directories into their files, so empty directories add nothing.
     */
    private void collectFiles(ArrayList<File> files, List<File> src) throws IOException {
        progressListener.finish();
        for (File f : src) {
            if (f.isFile()) {
                files.add(f);
            } else {
                List<File> children = Arrays.asList(FileUtils.listChildren(f));
                collectFiles(files, children);
            }
        }
    }

    private void addEntry(ZipEntryOutputStream os, File file, String parentPath) throws IOException {
        if (file.isDirectory()) {
            addDirectory(os, parentPath, file);
        } else {
            addFile(os, parentPath, file);
        }
    }

    private void addFile(final ZipEntryOutputStream os, String parentPath, File file) throws IOException {
        OutputZipEntry entry = createEntry(parentPath + file.getName());
        entry.setSize(file.length());
        entry.setTime(file.lastModified());
        os.putEntry(entry);
        FileInputs.copy(file, new FilterOutputStream(os) {
            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                os.write(buffer, offset, count);
                bytesWritten += count;
                // Example: 100 of 400 bytes gives 2 + 100 * 97 / 400 = 26.
                progressListener.setProgress(2 + (int) (bytesWritten * 97 / totalSize));
            }
        });
        os.closeEntry();
    }

    private void addDirectory(ZipEntryOutputStream os, String parentPath, File file) throws IOException {
        // The trailing "/" marks a directory entry. Its name becomes the parentPath of its
        // children, so a child of "a" is named "a/child".
        OutputZipEntry entry = createEntry(parentPath + file.getName() + "/");
        // MS-DOS directory attribute
        entry.externalAttributes = 16L;
        entry.setSize(0);
        entry.setTime(file.lastModified());
        os.putEntry(entry);
        os.closeEntry();

        File[] files = FileUtils.listChildren(file);
        for (File child : files) {
            addEntry(os, child, entry.getName());
        }
    }

    private OutputZipEntry createEntry(final String entryName) {
        return new OutputZipEntry(entryName) {
            @Override
            public String getName() {
                return entryName;
            }
        };
    }

    /**
     * Swaps the stream's own RandomAccessFile for a SeekableRandomAccessFile on the same file,
     * closing the original first. Any failure is logged and the stream is returned anyway.
     */
    private static ZipEntryOutputStream openZipOutput(File partFile) throws IOException {
        ZipEntryOutputStream os = new ZipEntryOutputStream(partFile);
        try {
            RandomAccessFile raf = (RandomAccessFile) rafField.get(os);
            if (raf != null) {
                raf.close();
                rafField.set(os, null);
            }
            raf = new SeekableRandomAccessFile(partFile, "rw");
            try {
                rafField.set(os, raf);
            } catch (Throwable t) {
                // The new file is closed if it could not be installed.
                raf.close();
                throw t;
            }
        } catch (Exception e) {
            Log.w(ZipCompressor.class.getSimpleName(), e);
        }
        return os;
    }

    private static Field findRafField() {
        try {
            Field field = ZipEntryOutputStream.class.getDeclaredField("d");
            // The field is rejected unless it holds a RandomAccessFile, so openZipOutput never
            // stores a value of another type into it.
            Checks.checkState(field.getType() == RandomAccessFile.class);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            Log.w(ZipCompressor.class.getSimpleName(), e);
            return null;
        }
    }
}
