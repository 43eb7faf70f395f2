/*
 * Wraps a native unrar library: list() fills the tree of an ArchiveListing, and extract() writes
 * the selected entries under destDir. While list0 or extract0 runs, the private on* methods are
 * reached only from the native side, since no Java code here calls them. Each file is written to a
 * part file, checked against its expected size, then committed. The state shared by these
 * callbacks is the progress counters, the open output, the password flag and the missing volume
 * name. checkResult uses that state to turn the native result code into an exception.
 */
package org.openintents.unrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.lingala.zip4j.util.Zip4jUtil;

import unnamed.ArchiveListing;
import unnamed.ArchiveTreeBuilder;
import unnamed.FileUtils;
import unnamed.FolderChildCreator;
import unnamed.PartFileWriter;
import unnamed.PlainNameResolver;
import unnamed.ProgressReporter;
import unnamed.RarErrorCode;
import unnamed.RarException;
import unnamed.StringUtils;
import unnamed.VolumeNotFoundException;

public class RarService {
    private final ProgressReporter listener;

    private final String password;

    private final File destDir;

    private final String entryPrefix;

    private final Set<String> filter;

    private final List<String> extractedFiles;

    private final ArchiveListing listing;

    private final ArchiveTreeBuilder lister;

    // Folders sorted in reverse path order.
    private final TreeMap<File, Long> fileTimes = new TreeMap<File, Long>(new Comparator<File>() {
        @Override
        public final int compare(File first, File second) {
            // The comparison is reversed, so "a/b" sorts before "a" and each folder's time is set
            // after the times of its subfolders.
            return second.compareTo(first);
        }
    });

    /**
     * Denominator for progress; it is set by onTotalSize.
     */
    private long totalSize;

    /**
     * Size of the last skipped entry, added to progress by the next finishFile call so that
     * skipped data still advances the bar.
     */
    private long pendingSize;

    private long bytesWritten;

    /**
     * Set once the native side asks for a password; checkResult and finishFile use it to report a
     * missing or bad password.
     */
    private boolean passwordRequested;

    private PartFileWriter outputFile;

    private FileOutputStream outputStream;

    private FileChannel outputChannel;

    /**
     * Name reported by onMissingVolume; checkResult turns an EOPEN result into
     * VolumeNotFoundException only when this is set.
     */
    private String missingVolume;

    private String currentName;

    private Long expectedSize;

    private Long modTime;

    static {
        // The library must be loaded before the native init0 can be bound and called.
        System.loadLibrary("unrar");
        init0();
    }

    public RarService(ProgressReporter listener, String password, File destDir, ArchiveListing listing, String entryPrefix, Set<String> filter, List<String> extractedFiles) {
        this.listener = listener;
        this.destDir = destDir;
        this.listing = listing;
        this.entryPrefix = entryPrefix;
        this.filter = filter;
        this.extractedFiles = extractedFiles;
        this.password = password;
        this.lister = listing == null ? null : new ArchiveTreeBuilder(listing.root);
    }

    public final void list(String archivePath) throws IOException {
        // The list callbacks write into listing and lister, so this needs a non-null listing.
        checkResult(list0(archivePath));
    }

    public final void extract(String archivePath) throws IOException {
        try {
            checkResult(extract0(archivePath));
        } catch (Throwable error) {
            // Closes any half-written part file without committing it, then rethrows the original
            // error.
            finishFile(false);
            throw error;
        }
        // Commits the last file, since only the start of a following entry would otherwise close
        // it.
        finishFile(true);

        // Runs only after every file is written, so writing files into a folder cannot change the
        // time set here.
        for (Map.Entry<File, Long> entry : fileTimes.entrySet()) {
            FileUtils.setLastModified(entry.getKey(), entry.getValue());
        }
    }

    private native int list0(String archivePath) throws IOException;

    private native int extract0(String archivePath) throws IOException;

    private void onComment(String comment) throws IOException {
        listener.checkCancelled();
        listing.comment = comment;
    }

    /**
     * encrypted becomes true once an entry has bit 4 of flags set. lister is null when listing
     * is null, so listing needs an ArchiveListing.
     */
    private void onList(String name, int flags, long size, int rawTime) throws IOException {
        listener.checkCancelled();
        boolean encrypted = true;
        if ((flags & 4) == 0) {
            encrypted = false;
        }

        listing.encrypted |= encrypted;
        // lister is null when listing is null, so this callback needs a listing.
        lister.put(isDirectory(flags), FileUtils.sanitizePath(name), timeOf(rawTime), size);
    }

    private void onTotalSize(long totalSize) throws IOException {
        listener.checkCancelled();
        this.totalSize = totalSize;
    }

    private boolean onExtract(String name, int flags, long size, int rawTime) throws IOException {
        String relativeName;

        listener.checkCancelled();
        // Each new entry first closes and commits the file left open by the previous entry.
        finishFile(true);
        name = FileUtils.sanitizePath(name);
        // For example, with entryPrefix "docs/" and name "docs/a/b.txt", the remainder "a/b.txt"
        // is passed to firstPathSegment, and its result must be in filter unless filter is empty.
        boolean selected = name.startsWith(entryPrefix) && (filter.isEmpty() || filter.contains(FileUtils.firstPathSegment(name.substring(entryPrefix.length()))));

        if (selected) {
            relativeName = name.substring(entryPrefix.length());
            Long time = timeOf(rawTime);
            if (isDirectory(flags)) {
                // Folders are created at once and get no output; their times are applied at the
                // end of extract.
                File folder = FolderChildCreator.createFolders(new File(destDir, relativeName), PlainNameResolver.INSTANCE);
                if (time != null) {
                    fileTimes.put(folder, time);
                }

                // Returns false for folders and for skipped entries, and true only when an output
                // channel was opened.
                return false;
            }

            currentName = relativeName;
            expectedSize = size;
            modTime = time;
            // outputChannel is null here because finishFile cleared it, and both finally blocks
            // depend on that to close what was opened if a later step throws.
            outputFile = new PartFileWriter(new File(destDir, currentName), PlainNameResolver.INSTANCE);
            try {
                outputStream = new FileOutputStream(outputFile.partFile);

                try {
                    outputChannel = outputStream.getChannel();
                } finally {
                    if (outputChannel == null) {
                        outputStream.close();
                        outputStream = null;
                    }
                }
            } finally {
                if (outputChannel == null) {
                    outputFile.close();
                    outputFile = null;
                }
            }

            return true;
        } else {
            // The skipped size is only counted as progress when finishFile runs, which happens at
            // the next entry or at the end of extract.
            pendingSize = size;
            return false;
        }
    }

    private void onContent(ByteBuffer byteBuffer) throws IOException {
        // A channel write may take only part of the buffer, so it repeats until the buffer is
        // drained.
        do {
            outputChannel.write(byteBuffer);
        } while (byteBuffer.hasRemaining());

        // Progress counts the buffer's capacity, not the number of bytes remaining in it.
        reportProgress((long) byteBuffer.capacity());
    }

    private String onGetPassword() {
        if (listing != null) {
            listing.encrypted = true;
        }

        passwordRequested = true;
        return password;
    }

    private void onMissingVolume(String missingVolume) throws CharacterCodingException {
        this.missingVolume = missingVolume;
    }

    private void reportProgress(long count) {
        if (count > 0) {
            bytesWritten += count;
            // Scales to 0..98: with totalSize 1000 and bytesWritten 500 this reports 49.
            listener.setProgress((int) ((bytesWritten * 98) / totalSize));
        }
    }

    private void finishFile(boolean success) throws IOException {
        if (outputChannel != null) {
            // Cleared first so that a throw below cannot make a later finishFile call close the
            // same output again.
            outputChannel = null;
            try {
                outputStream.close();
                outputStream = null;
                if (success) {
                    long partSize = outputFile.partFile.length();

                    if (partSize != expectedSize) {
                        // An empty result after a password prompt with no password given is
                        // reported as a missing password rather than a size mismatch.
                        if (partSize == 0 && passwordRequested && StringUtils.isEmpty(password)) {
                            throw new RarException(RarErrorCode.MISSING_PASSWORD);
                        }

                        throw new IOException("The expected size does not match the actual one for " + currentName);
                    }

                    // The file is committed before its time is set, so the time goes on the final
                    // target.
                    outputFile.commit();
                    FileUtils.setLastModified(outputFile.target, modTime);
                    if (extractedFiles != null) {
                        extractedFiles.add(outputFile.target.getPath());
                    }
                }
            } finally {
                // The part writer is closed on every path, whether or not the file was committed.
                outputFile.close();
                outputFile = null;
            }
        }

        // Runs even when no file was open, which is how skipped entries are counted.
        reportProgress(pendingSize);
        pendingSize = 0;
    }

    private void checkResult(int code) {
        RarErrorCode errorCode = RarErrorCode.fromCode(code);
        if (errorCode != RarErrorCode.SUCCESS) {
            // Once a password was requested, an empty password turns EREAD or BAD_DATA into
            // MISSING_PASSWORD, and a non-empty password turns BAD_DATA into BAD_PASSWORD.
            if (passwordRequested) {
                if (StringUtils.isEmpty(password)) {
                    if (errorCode == RarErrorCode.EREAD || errorCode == RarErrorCode.BAD_DATA) {
                        errorCode = RarErrorCode.MISSING_PASSWORD;
                    }
                } else if (errorCode == RarErrorCode.BAD_DATA) {
                    errorCode = RarErrorCode.BAD_PASSWORD;
                }
            }

            if (missingVolume != null && errorCode == RarErrorCode.EOPEN) {
                throw new VolumeNotFoundException(missingVolume);
            }

            throw new RarException(errorCode);
        }
    }

    private static native void init0();

    private static Long timeOf(int rawTime) {
        // A raw value of 0 means no time and yields null; callers skip setting times on null.
        return rawTime == 0 ? null : Zip4jUtil.dosToExtendedEpochTme(rawTime);
    }

    private static boolean isDirectory(int flags) {
        return (flags & 32) != 0;
    }
}
