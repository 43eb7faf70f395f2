package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Extracts or lists a zip archive. With a srcTask it only fills that task's tree and message.
 * Otherwise it writes entries under dest, with progress running from 1 to 99 across all entries.
 */
public final class ZipExtractor {

    static {
        // Runs once at class load and replaces the process-wide factory. Every RandomAccessFile
        // opened through it becomes a SeekableRandomAccessFile, not only those opened by this
        // class.
        RandomAccessFileFactory.setFactory(new RandomAccessFileFactory() {
            @Override
            public RandomAccessFile open(File f, String m) throws FileNotFoundException {
                return new SeekableRandomAccessFile(f, m);
            }

            @Override
            public RandomAccessFile open(String s, String m) throws FileNotFoundException {
                return new SeekableRandomAccessFile(s, m);
            }
        });
    }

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
     * ArchiveFormatException and IOException surface as RuntimeException with the original as
     * cause.
     */
    public final void extract(File src, File dest, TaskHolder srcTask, String relativeTo, List<String> inWhiteList, List<String> out) {
        try {
            doExtract(src, dest, srcTask, relativeTo, inWhiteList, out);
        } catch (ArchiveFormatException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void doExtract(File src, File dest, TaskHolder srcTask, String relativeTo, List<String> inWhiteList, List<String> out) throws ArchiveFormatException, IOException {

        ArchiveModel zipFile = readArchive(src);
        List<EntryHeader> fileHeaders = getFileHeaders(zipFile);

        // Listing mode: dest must be null and nothing is written. srcTask.finished becomes true if
        // any entry is encrypted.
        if (srcTask != null) {
            srcTask.message = getComment(zipFile);

            Checks.checkArgument(dest == null);
            ArchiveTreeBuilder treeBuilder = new ArchiveTreeBuilder(srcTask.task);
            for (EntryHeader fileHeader : fileHeaders) {
                srcTask.finished |= fileHeader.encrypted;
                if (fileHeader.directory) {
                    treeBuilder.put(true, FileUtils.sanitizePath(fileHeader.fileName), getModifiedTime(fileHeader), null);
                } else {
                    treeBuilder.put(false, FileUtils.sanitizePath(fileHeader.fileName), getModifiedTime(fileHeader), fileHeader.uncompressedSize);
                }
            }
            return;
        }

        Checks.checkArgument(dest != null);
        relativeTo = FileUtils.normalizeDirPath(relativeTo);

        // An empty whitelist extracts every entry under its full path and ignores relativeTo. A
        // non-empty one keeps only entries under relativeTo whose first remaining segment is
        // listed.
        if (!inWhiteList.isEmpty()) {
            fileHeaders = filterEntries(fileHeaders, relativeTo, new HashSet<>(inWhiteList));
        }

        // Checked for all entries up front so a missing password fails before any file is created.
        // Negative sizes count as 0 toward totalSize.
        for (EntryHeader fileHeader : fileHeaders) {
            totalSize += Math.max(fileHeader.uncompressedSize, 0);
            if (fileHeader.encrypted && password == null) {
                throw new PasswordException("No password");
            }
        }

        for (EntryHeader fileHeader : fileHeaders) {
            String entryName = FileUtils.sanitizePath(fileHeader.fileName);
            if (!inWhiteList.isEmpty()) {
                // Holds because filterEntries kept only names starting with relativeTo. Stripping
                // the prefix puts "a/b/c" with relativeTo "a/" at dest/b/c.
                Checks.checkState(entryName.startsWith(relativeTo));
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
     * Tries each encoding of the password in turn until one is accepted or encode2() reports none
     * left.
     */
    private void extractEntry(final ArchiveModel src, final EntryHeader entry, File dest, List<String> out) throws IOException, ArchiveFormatException {
        PasswordException passwordError;
        do {
            // Reassigned on every pass so each retry uses the current password.encoded.
            if (entry.encrypted) {
                entry.password = password.encoded;
            }
            try {
                try {
                    if (entry.directory) {
                        FolderChildCreator.createFolders(dest, FileAccess.INSTANCE);
                        return;
                    }

                    // Data goes to o.partFile. The target is committed only after the size check
                    // passes.
                    PartFileWriter o = new PartFileWriter(dest, FileAccess.INSTANCE);
                    try {
                        final FileOutputStream os = new FileOutputStream(o.partFile);
                        try {
                            final EntryUnpacker entryInputStream = new EntryUnpacker(src, entry);
                            StreamCopier.copy(new InputSource() {
                                @Override
                                public InputStream getInput() throws IOException {
                                    try {
                                        return entryInputStream.getInputStream();
                                    } catch (ArchiveFormatException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }, new StreamCallback() {
                                @Override
                                public boolean processBytes(byte[] buf, int len) throws IOException {
                                    os.write(buf, 0, len);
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
                        long actualSize = o.partFile.length();
                        // A stream that ends early or runs long fails here, before commit.
                        if (entry.uncompressedSize != actualSize) {
                            throw new IOException("Inconsistent file size, declared " + entry.uncompressedSize + ", but actual " + actualSize + ".");
                        }

                        o.commit();

                        FileUtils.setLastModified(o.target, getModifiedTime(entry));

                        if (out != null) {
                            // Only committed files are reported.
                            out.add(o.target.getPath());
                        }
                    } finally {
                        o.close();
                    }
                    return;
                } catch (IOException e) {
                    // A wrong-password message becomes a PasswordException and the loop retries.
                    // Any other failure propagates unchanged.
                    checkPassword(e, entry);
                    throw e;
                } catch (ArchiveFormatException e) {
                    checkPassword(e, entry);
                    throw e;
                } catch (RuntimeException e) {
                    // An ArchiveFormatException wrapped by getInput arrives here.
                    // RuntimeException(cause) takes cause.toString() as its message, so the text
                    // is still matched.
                    checkPassword(e, entry);
                    throw e;
                }
            } catch (PasswordException e) {
                // wrong password: retry with the next encoding of the password
                passwordError = e;
            }
        } while (password.encode2());
        // Reached once encode2() returns false. checkPassword raises PasswordException only for
        // encrypted entries, so password is non-null when the loop condition runs.
        throw passwordError;
    }

    /**
     * Keeps input order and returns only entries under relativeTo whose first segment after it is
     * in fileDirNames.
     */
    private static List<EntryHeader> filterEntries(List<EntryHeader> src, String relativeTo, Set<String> fileDirNames) {
        ValueList.Builder<EntryHeader> builder = ValueList.builder();
        for (EntryHeader entry : src) {
            String entryName = FileUtils.sanitizePath(entry.fileName);
            if (entryName.startsWith(relativeTo)
                    && fileDirNames.contains(FileUtils.firstPathSegment(entryName.substring(relativeTo.length())))) {
                Checks.checkNotNull(entry);
                // Grows the builder's array directly, as ValueList.Builder would on add.
                int minCapacity = builder.size + 1;
                if (builder.contents.length < minCapacity) {
                    builder.contents = ArrayUtils.copyOf(builder.contents,
                            ValueList.Builder.expandedCapacity(builder.contents.length, minCapacity));
                }
                builder.contents[builder.size++] = entry;
            }
        }
        // Zero and one entries use ValueList.of. A full array is passed as is; otherwise it is
        // first cut to builder.size.
        switch (builder.size) {
            case 0:
                return ValueList.of();
            case 1:
                return ValueList.of((EntryHeader) builder.contents[0]);
            default:
                if (builder.size == builder.contents.length) {
                    return new RegularValueList<>(builder.contents);
                }
                return new RegularValueList<>(ArrayUtils.copyOf(builder.contents, builder.size));
        }
    }

    /**
     * Reads only the end records and the central directory. The file is closed before returning,
     * and only its path is recorded on the model.
     */
    private ArchiveModel readArchive(File src) throws ArchiveFormatException, IOException {
        ArchiveModel zipFile;
        RandomAccessFile is = new SeekableRandomAccessFile(src, "r");
        try {
            final CharsetDecoder decoder = CharsetConstants.DEFAULT.newDecoder();
            ArchiveHeaderReader reader = new ArchiveHeaderReader(is) {
                @Override
                public String decodeFileName(EntryHeader fileHeader, byte[] rawEntryName) throws UnsupportedEncodingException {
                    // A Unicode path field with a matching CRC wins, then a strict DEFAULT decode.
                    // Only bytes that fail to decode fall back to FALLBACK.
                    String decoded = decodeFilename(fileHeader, rawEntryName);
                    if (decoded != null) {
                        return decoded;
                    }
                    try {
                        // A decoder from newDecoder() reports malformed input instead of replacing
                        // it, which is what makes the catch reachable.
                        return decoder.decode(ByteBuffer.wrap(rawEntryName)).toString();
                    } catch (CharacterCodingException e) {
                        return new String(rawEntryName, CharsetConstants.FALLBACK.name());
                    }
                }
            };
            String charsetName = CharsetConstants.DEFAULT.name();
            reader.zipModel = new ArchiveModel();
            reader.zipModel.fileNameCharset = charsetName;
            reader.zipModel.endOfCentralDirectory = reader.readEndOfCentralDirectory();
            reader.zipModel.zip64Locator = reader.readZip64Locator();
            if (reader.zipModel.zip64Format) {
                reader.zipModel.zip64EndRecord = reader.readZip64EndRecord();
                // splitArchive is set only for zip64 archives. A zip64 end record with a disk
                // number above 0 marks the archive as split.
                if (reader.zipModel.zip64EndRecord != null && reader.zipModel.zip64EndRecord.diskNumber > 0) {
                    reader.zipModel.splitArchive = true;
                } else {
                    reader.zipModel.splitArchive = false;
                }
            }
            reader.zipModel.centralDirectory = reader.readCentralDirectory();
            zipFile = reader.zipModel;
            zipFile.zipFilePath = src.getPath();
        } finally {
            is.close();
        }
        return zipFile;
    }

    /**
     * Returns null when there is no extra field list or no usable Unicode path field.
     */
    private static String decodeFilename(EntryHeader header, byte[] rawName) {
        ArrayList<ExtraDataField> extraFields = header.extraDataFields;
        if (extraFields == null) {
            return null;
        }
        for (ExtraDataField field : extraFields) {
            if (field.headerId == 28789) {
                // Unicode path field: version byte, CRC-32 of the raw name, then the name itself
                byte[] value = field.data;
                // Needs the version byte, four CRC bytes and at least one name byte. For example,
                // a 9-byte value holds a 4-byte name.
                if (value.length <= 5 || value[0] != 1) {
                    continue;
                }
                long expectedCode = ByteArrays.readUnsignedInt(value, 1);
                CRC32 rawNameCode = new CRC32();
                rawNameCode.update(rawName);
                // A CRC mismatch means the field describes other raw bytes, so it is ignored.
                if (expectedCode == rawNameCode.getValue()) {
                    try {
                        return new String(value, 5, value.length - 5, CharsetConstants.DEFAULT.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                }

            }
        }
        return null;
    }

    private static List<EntryHeader> getFileHeaders(ArchiveModel zipFile) {
        return Checks.checkNotNull(Checks.checkNotNull(zipFile.centralDirectory, "No central directory").fileHeaders, "No file headers");
    }

    private static String getComment(ArchiveModel zipFile) {
        byte[] comment = Checks.checkNotNull(zipFile.endOfCentralDirectory, "No end of directory").comment;
        if (comment == null) {
            return null;
        }
        // Uses the platform default charset, unlike entry names.
        return new String(comment);
    }

    private static Long getModifiedTime(EntryHeader entry) {
        int dt = entry.lastModifiedTime;
        // A DOS time of 0 or less gives null, meaning no timestamp.
        if (dt > 0) {
            return TimeConverter.dosToJavaTime(dt);
        }
        return null;
    }

    /**
     * Unencrypted entries never become a PasswordException. Both capitalizations are matched, and
     * a null message counts as empty.
     */
    private static void checkPassword(Exception file, EntryHeader entry) throws PasswordException {
        if (entry.encrypted) {
            String message = StringUtils.nullToEmpty(file.getMessage());
            if (message.contains("Wrong Password") || message.contains("Wrong password")) {
                throw new PasswordException(file.getMessage(), file);
            }
        }
    }

}
