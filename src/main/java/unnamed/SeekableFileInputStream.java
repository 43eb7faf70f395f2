/*
 * Opens a file for reading and, when NativeAccess.getFd yields a descriptor, performs skip with
 * lseek64 on it instead of FileInputStream.skip.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.openintents.util.NativeAccess;

public final class SeekableFileInputStream extends FileInputStream {

    private final Integer nativeFd;

    public SeekableFileInputStream(File file) throws FileNotFoundException {
        super(file);
        nativeFd = NativeAccess.getFd(this);
    }

    @Override
    public long skip(long n) throws IOException {
        // A null descriptor or a negative n falls back to super.skip. The native path reports all
        // n bytes as skipped without comparing against the file length.
        if (nativeFd != null && n >= 0) {
            NativeAccess.lseek64(nativeFd, n, 1);
            return n;
        } else {
            return super.skip(n);
        }
    }

}
