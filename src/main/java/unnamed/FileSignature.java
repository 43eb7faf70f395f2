/*
 * Recognises common archive and HTML formats from the first bytes of a file. Each FileSignature
 * holds a byte pattern that is matched either at offset 0 for binary formats or anywhere in the
 * buffer for text. The static instances are built from hex or text, and their constructor raises a
 * shared maximum length that sizes the header readHeader loads. verifyArchive ties these together:
 * it reads the header, tests the archive signatures, and if none match, rethrows the extraction
 * error with a note saying whether the file looks like HTML.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;

/**
 * Represents the signature (magic number) for a file type, along with some utility methods.
 */
public final class FileSignature {
    /**
     * The raw bytes to look for.
     */
    private final byte[] signature;
    /**
     * When true, the signature may appear at any offset; when false, it must match at offset 0.
     */
    private final boolean useCharset;

    private FileSignature(byte[] signature, boolean useCharset) {
        this.signature = signature;
        this.useCharset = useCharset;
        // Each instance raises the shared maximum, so readHeader always reads enough bytes for the
        // longest signature.
        maxSignatureLength = Math.max(maxSignatureLength, signature.length);
    }

    /**
     * Static initializers run in source order, so this is set to 0 before the signature fields
     * below call the constructor. Moving it after them would reset the maximum they built up.
     */
    private static int maxSignatureLength = 0;

    // Common HTML signatures
    public static FileSignature htmlLowerUtf8 = fromText("<html", Charsets.UTF_8);
    /**
     * The UTF-16 forms carry no byte-order mark and use two bytes per character, so "<html"
     * becomes 10 bytes.
     */
    public static FileSignature htmlLowerUtf16Be = fromText("<html", Charsets.UTF_16BE);
    public static FileSignature htmlLowerUtf16Le = fromText("<html", Charsets.UTF_16LE);
    public static FileSignature htmlUpperUtf8 = fromText("<HTML", Charsets.UTF_8);
    public static FileSignature htmlUpperUtf16Be = fromText("<HTML", Charsets.UTF_16BE);
    public static FileSignature htmlUpperUtf16Le = fromText("<HTML", Charsets.UTF_16LE);

    // common archive signatures
    public static FileSignature zipLocalHeader = fromHex("50 4B 03 04");
    public static FileSignature zipEndHeader = fromHex("50 4B 05 06");
    /**
     * At 8 bytes, this is the longest binary signature, so a file shorter than 8 bytes can never
     * match it.
     */
    public static FileSignature zipSpannedHeader = fromHex("50 4B 07 08 50 4B 03 04");
    public static FileSignature zipPrefixedHeader = fromHex("50 4B 30 30 50 4B 03 04");
    public static FileSignature rarHeader = fromHex("52 61 72 21 1A 07");
    public static FileSignature sevenZipHeader = fromHex("37 7A BC AF 27 1C");
    public static FileSignature gzipHeader = fromHex("1F 8B 08");
    public static FileSignature bzip2Header = fromHex("42 5A 68");
    public static FileSignature b1Header = fromHex("62 31 3a");

    // helper for signature tests
    public static boolean isZip(byte[] buffer) {
        // Any of the four ZIP header variants counts as ZIP, each tested at offset 0.
        return zipLocalHeader.matchesSignature(buffer)
            || zipEndHeader.matchesSignature(buffer)
            || zipSpannedHeader.matchesSignature(buffer)
            || zipPrefixedHeader.matchesSignature(buffer);
    }
    public static boolean isB1(byte[] buffer) {
        return b1Header.matchesSignature(buffer);
    }
    public static boolean isRar(byte[] buffer) {
        return rarHeader.matchesSignature(buffer);
    }

    private static FileSignature fromHex(String hex) {
        // The hex text is read as two-digit groups separated by single spaces, in either case.
        return new FileSignature(BaseEncoding.base16().ignoreCase().withSeparator(" ", 2).decode(hex), false);
    }

    private static FileSignature fromText(String text, Charset charset) {
        try {
            // The charset name is passed as a string, which forces the checked
            // UnsupportedEncodingException; it is rethrown unchecked.
            return new FileSignature(text.getBytes(charset.name()), true);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] readHeader(File archive) throws IOException {
        FileInputStream input = new SeekableFileInputStream(archive);
        byte[] header;
        try {
            // Reads up to 1024 bytes, or the longest signature if that were larger, but never more
            // than the file holds. For example, a 300-byte file gives a 300-byte header, and a
            // 5000-byte file gives 1024 bytes. The min keeps the value in int range for
            // checkedCast.
            header = new byte[Ints.checkedCast(Math.min(archive.length(), Math.max(maxSignatureLength, 1024)))];
            ByteStreams.readFully(input, header);
        } finally {
            input.close();
        }
        return header;
    }

    /**
     * Check an extraction exception and file to see if the file is an archive.
     * If it appears to be an archive, just return
     * If it doesn't hold a known signature, add that information to the exception
     */
    public static void verifyArchive(Exception e, File archive) {
        try {
            // A recognised archive signature makes the method return normally, leaving the caller
            // to handle e.
            byte[] headerBytes = FileSignature.readHeader(archive);
            boolean archiveSignature =
                    FileSignature.isZip(headerBytes)
                            || FileSignature.rarHeader.matchesSignature(headerBytes)
                            || FileSignature.sevenZipHeader.matchesSignature(headerBytes)
                            || FileSignature.gzipHeader.matchesSignature(headerBytes)
                            || FileSignature.bzip2Header.matchesSignature(headerBytes)
                            || FileSignature.b1Header.matchesSignature(headerBytes);
            if (!archiveSignature) {
                boolean htmlSignature =
                    FileSignature.htmlLowerUtf8.matchesSignature(headerBytes)
                    || FileSignature.htmlLowerUtf16Be.matchesSignature(headerBytes)
                    || FileSignature.htmlLowerUtf16Le.matchesSignature(headerBytes)
                    || FileSignature.htmlUpperUtf8.matchesSignature(headerBytes)
                    || FileSignature.htmlUpperUtf16Be.matchesSignature(headerBytes)
                    || FileSignature.htmlUpperUtf16Le.matchesSignature(headerBytes);
                // HTML is checked only after every archive test fails, so an archive that happens
                // to contain "<html" is still treated as an archive.
                String type = htmlSignature ? "File is HTML" : "File is not an archive";
                // The new exception keeps e as its cause and appends the type note to e's message.
                // Because it is a RuntimeException, the IOException handler below does not catch
                // it.
                throw Throwables.propagate(new RuntimeException(e.getMessage() + " " + type).initCause(e));
            }
        } catch (IOException e2) {
            // If the header cannot be read, both the original error and the read error are thrown
            // together.
            throw new MultiException(e, e2);
        }
    }

    private boolean matchesSignature(byte[] buffer) {
        // A buffer shorter than the signature never matches, including an empty header read from
        // an empty file.
        if (buffer.length < signature.length) return false;
        if (useCharset) {
            // text signatures may appear anywhere in the header
            int index = Bytes.indexOf(buffer, signature);
            return index >= 0;
        } else {
            // Binary signatures are compared byte by byte from offset 0 only.
            for (int i = 0; i < signature.length; i++) {
                if (buffer[i] != signature[i]) return false;
            }
            return true;
        }
    }
}
