package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import net.lingala.zip4j.headers.HeaderReader;
import net.lingala.zip4j.io.inputstream.SplitFileInputStream;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.ExtraDataRecord;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.Zip4jConfig;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.util.InternalZipConstants;
import net.lingala.zip4j.util.RawIO;
import net.lingala.zip4j.util.UnzipUtil;

/**
 * Extracts or lists a zip archive. With a listing it only fills that listing's tree and comment.
 * Otherwise it writes entries under dest, with progress running from 1 to 99 across all entries.
 */
public final class ZipExtractor {

    /**
     * Entry names are decoded as UTF-8 when valid, else in the ZIP standard code page.
     */
    private static final Charset DEFAULT_CHARSET = InternalZipConstants.CHARSET_UTF_8;
    private static final Charset FALLBACK_CHARSET = Charset.forName(InternalZipConstants.ZIP_STANDARD_CHARSET_NAME);

    /**
     * Maps each byte to one char, so the header reader keeps raw names that are decoded here.
     */
    private static final Charset RAW_CHARSET = StandardCharsets.ISO_8859_1;

    final ProgressReporter progressListener;
    long totalSize;
    long bytesWritten;

    /**
     * Null when no password was given. Encrypted entries are then rejected before any file is
     * written.
     */
    private final CharsetFallbackEncoder password;

    public ZipExtractor(ProgressReporter progressListener, String password) {
        this.progressListener = progressListener;
        this.password = password == null ? null : new CharsetFallbackEncoder(password.toCharArray());
    }

    /**
     * IOException (the library's ZipException too) surfaces as RuntimeException with the original
     * as cause.
     */
    public final void extract(File src, File dest, ArchiveListing listing, String relativeTo, List<String> inWhiteList, List<String> out) {
        try {
            doExtract(src, dest, listing, relativeTo, inWhiteList, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void doExtract(File src, File dest, ArchiveListing listing, String relativeTo, List<String> inWhiteList, List<String> out) throws IOException {

        ZipModel zipFile = readArchive(src);
        List<FileHeader> fileHeaders = getFileHeaders(zipFile);

        // Listing mode: dest must be null and nothing is written. listing.encrypted becomes true if
        // any entry is encrypted.
        if (listing != null) {
            listing.comment = getComment(zipFile);

            Preconditions.checkArgument(dest == null);
            ArchiveTreeBuilder treeBuilder = new ArchiveTreeBuilder(listing.root);
            for (FileHeader fileHeader : fileHeaders) {
                listing.encrypted |= fileHeader.isEncrypted();
                if (fileHeader.isDirectory()) {
                    treeBuilder.put(true, FileUtils.sanitizePath(fileHeader.getFileName()), getModifiedTime(fileHeader), null);
                } else {
                    treeBuilder.put(false, FileUtils.sanitizePath(fileHeader.getFileName()), getModifiedTime(fileHeader), fileHeader.getUncompressedSize());
                }
            }
            return;
        }

        Preconditions.checkArgument(dest != null);
        relativeTo = FileUtils.normalizeDirPath(relativeTo);

        // An empty whitelist extracts every entry under its full path and ignores relativeTo. A
        // non-empty one keeps only entries under relativeTo whose first remaining segment is
        // listed.
        if (!inWhiteList.isEmpty()) {
            fileHeaders = filterEntries(fileHeaders, relativeTo, new HashSet<>(inWhiteList));
        }

        // Checked for all entries up front so a missing password fails before any file is created.
        // Negative sizes count as 0 toward totalSize.
        for (FileHeader fileHeader : fileHeaders) {
            totalSize += Math.max(fileHeader.getUncompressedSize(), 0);
            if (fileHeader.isEncrypted() && password == null) {
                throw new PasswordException("No password");
            }
        }

        for (FileHeader fileHeader : fileHeaders) {
            String entryName = FileUtils.sanitizePath(fileHeader.getFileName());
            if (!inWhiteList.isEmpty()) {
                // Holds because filterEntries kept only names starting with relativeTo. Stripping
                // the prefix puts "a/b/c" with relativeTo "a/" at dest/b/c.
                Preconditions.checkState(entryName.startsWith(relativeTo));
                entryName = entryName.substring(relativeTo.length());
            }

            File destFile = resolveEntry(dest, entryName);
            extractEntry(zipFile, fileHeader, destFile, out);
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The separator is appended so dest "/x/out" does
     * not accept "/x/out2/f". A name resolving to dest itself is allowed.
     */
    private static File resolveEntry(File dest, String entryName) throws IOException {
        File destFile = new File(dest, entryName);
        String base = dest.getCanonicalPath();
        String target = destFile.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return destFile;
    }

    /**
     * Tries each encoding of the password in turn until one is accepted or nextEncoding() reports none
     * left.
     */
    private void extractEntry(final ZipModel src, final FileHeader entry, File dest, List<String> out) throws IOException {
        PasswordException passwordError;
        do {
            // Taken on every pass so each retry uses the current password.encoded.
            final byte[] entryPassword = entry.isEncrypted() ? password.encoded : null;
            try {
                try {
                    if (entry.isDirectory()) {
                        FolderChildCreator.createFolders(dest, PlainNameResolver.INSTANCE);
                        return;
                    }

                    // Data goes to output.partFile. The target is committed only after the size check
                    // passes.
                    PartFileWriter output = new PartFileWriter(dest, PlainNameResolver.INSTANCE);
                    try {
                        final FileOutputStream os = new FileOutputStream(output.partFile);
                        try {
                            new ByteSource() {
                                @Override
                                public InputStream openStream() throws IOException {
                                    return openEntry(src, entry, entryPassword);
                                }
                            }.read(new ByteProcessor<Object>() {
                                @Override
                                public boolean processBytes(byte[] buf, int off, int len) throws IOException {
                                    os.write(buf, off, len);
                                    bytesWritten += len;
                                    // Example: 50 of 200 bytes gives 1 + 50 * 98 / 200 = 25. The
                                    // guard avoids dividing by zero when all sizes are 0 or
                                    // negative.
                                    if (totalSize > 0) {
                                        progressListener.setProgress(1 + (int) (bytesWritten * 98 / totalSize));
                                    }
                                    return true;
                                }

                                @Override
                                public Object getResult() {
                                    return null;
                                }
                            });
                        } finally {
                            // Closed before length() is read, so the size covers everything
                            // written.
                            os.close();
                        }
                        long actualSize = output.partFile.length();
                        // A stream that ends early or runs long fails here, before commit.
                        if (entry.getUncompressedSize() != actualSize) {
                            throw new IOException("Inconsistent file size, declared " + entry.getUncompressedSize() + ", but actual " + actualSize + ".");
                        }

                        output.commit();

                        FileUtils.setLastModified(output.target, getModifiedTime(entry));

                        if (out != null) {
                            // Only committed files are reported.
                            out.add(output.target.getPath());
                        }
                    } finally {
                        output.close();
                    }
                    return;
                } catch (IOException e) {
                    // A wrong-password message (the library's ZipException) becomes a
                    // PasswordException and the loop retries. Any other failure propagates
                    // unchanged.
                    checkPassword(e, entry);
                    throw e;
                } catch (RuntimeException e) {
                    checkPassword(e, entry);
                    throw e;
                }
            } catch (PasswordException e) {
                // wrong password: retry with the next encoding of the password
                passwordError = e;
            }
        } while (password.nextEncoding());
        // Reached once nextEncoding() returns false. checkPassword raises PasswordException only for
        // encrypted entries, so password is non-null when the loop condition runs.
        throw passwordError;
    }

    /**
     * Keeps input order and returns only entries under relativeTo whose first segment after it is
     * in fileDirNames.
     */
    private static List<FileHeader> filterEntries(List<FileHeader> src, String relativeTo, Set<String> fileDirNames) {
        ImmutableList.Builder<FileHeader> builder = ImmutableList.builder();
        for (FileHeader entry : src) {
            String entryName = FileUtils.sanitizePath(entry.getFileName());
            if (entryName.startsWith(relativeTo)
                    && fileDirNames.contains(FileUtils.firstPathSegment(entryName.substring(relativeTo.length())))) {
                builder.add(entry);
            }
        }
        return builder.build();
    }

    /**
     * Reads only the end records and the central directory. The file is closed before returning,
     * and only its path is recorded on the model.
     */
    private ZipModel readArchive(File src) throws IOException {
        ZipModel zipFile;
        RandomAccessFile is = new SeekableRandomAccessFile(src, "r");
        try {
            // The library reads the end records (zip64 ones too) and the central directory; the
            // names it reads as raw bytes are decoded by decodeFileName.
            zipFile = new HeaderReader().readAllHeaders(is, new Zip4jConfig(RAW_CHARSET, InternalZipConstants.BUFF_SIZE, false));
            CharsetDecoder decoder = DEFAULT_CHARSET.newDecoder();
            for (FileHeader fileHeader : getFileHeaders(zipFile)) {
                fileHeader.setFileName(decodeFileName(decoder, fileHeader, fileHeader.getFileName().getBytes(RAW_CHARSET)));
            }
            zipFile.setZipFile(src);
        } finally {
            is.close();
        }
        return zipFile;
    }

    private static String decodeFileName(CharsetDecoder decoder, FileHeader fileHeader, byte[] rawEntryName) {
        // A Unicode path field with a matching CRC wins, then a strict DEFAULT decode.
        // Only bytes that fail to decode fall back to FALLBACK.
        String decoded = decodeUnicodePath(fileHeader, rawEntryName);
        if (decoded != null) {
            return decoded;
        }
        try {
            // A decoder from newDecoder() reports malformed input instead of replacing
            // it, which is what makes the catch reachable.
            return decoder.decode(ByteBuffer.wrap(rawEntryName)).toString();
        } catch (CharacterCodingException e) {
            return new String(rawEntryName, FALLBACK_CHARSET);
        }
    }

    /**
     * Opens the entry's data at its local header; with a password, each of its bytes is passed
     * as one char, which the library turns back into that byte.
     */
    private static InputStream openEntry(ZipModel src, FileHeader entry, byte[] password) throws IOException {
        char[] chars = null;
        if (password != null) {
            chars = new char[password.length];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (password[i] & 0xff);
            }
        }
        SplitFileInputStream in = UnzipUtil.createSplitInputStream(src);
        try {
            in.prepareExtractionForFileHeader(entry);
            ZipInputStream zin = new ZipInputStream(in, chars, new Zip4jConfig(null, InternalZipConstants.BUFF_SIZE, false));
            zin.getNextEntry(entry, false);
            return zin;
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Returns null when there is no extra field list or no usable Unicode path field.
     */
    private static String decodeUnicodePath(FileHeader header, byte[] rawName) {
        List<ExtraDataRecord> extraFields = header.getExtraDataRecords();
        if (extraFields == null) {
            return null;
        }
        for (ExtraDataRecord field : extraFields) {
            if (field.getHeader() == 28789) {
                // Unicode path field: version byte, CRC-32 of the raw name, then the name itself
                byte[] value = field.getData();
                // Needs the version byte, four CRC bytes and at least one name byte. For example,
                // a 9-byte value holds a 4-byte name.
                if (value.length <= 5 || value[0] != 1) {
                    continue;
                }
                long expectedCode = new RawIO().readIntLittleEndian(value, 1) & 0xffffffffL;
                CRC32 rawNameCode = new CRC32();
                rawNameCode.update(rawName);
                // A CRC mismatch means the field describes other raw bytes, so it is ignored.
                if (expectedCode == rawNameCode.getValue()) {
                    return new String(value, 5, value.length - 5, DEFAULT_CHARSET);
                }

            }
        }
        return null;
    }

    private static List<FileHeader> getFileHeaders(ZipModel zipFile) {
        return Preconditions.checkNotNull(Preconditions.checkNotNull(zipFile.getCentralDirectory(), "No central directory").getFileHeaders(), "No file headers");
    }

    private static String getComment(ZipModel zipFile) {
        String comment = Preconditions.checkNotNull(zipFile.getEndOfCentralDirectoryRecord(), "No end of directory").getComment();
        if (comment == null) {
            return null;
        }
        // Uses the platform default charset, unlike entry names.
        return new String(comment.getBytes(RAW_CHARSET));
    }

    private static Long getModifiedTime(FileHeader entry) {
        long dt = entry.getLastModifiedTime();
        // A DOS time of 0 gives null, meaning no timestamp.
        if (dt > 0) {
            return entry.getLastModifiedTimeEpoch();
        }
        return null;
    }

    /**
     * Unencrypted entries never become a PasswordException. Both capitalizations are matched, and
     * a null message counts as empty.
     */
    private static void checkPassword(Exception error, FileHeader entry) throws PasswordException {
        if (entry.isEncrypted()) {
            String message = StringUtils.nullToEmpty(error.getMessage());
            if (message.contains("Wrong Password") || message.contains("Wrong password")) {
                throw new PasswordException(error.getMessage(), error);
            }
        }
    }

}
