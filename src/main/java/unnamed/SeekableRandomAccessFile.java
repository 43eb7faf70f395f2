/*
 * Random-access file whose seek and getFilePointer call lseek64 on the descriptor from
 * NativeAccess.getFd when one was obtained, and otherwise defer to RandomAccessFile. Both
 * constructors capture the descriptor after super has opened the file.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.openintents.util.NativeAccess;

public final class SeekableRandomAccessFile extends RandomAccessFile {

    private final Integer nativeFd;

    public SeekableRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
        nativeFd = NativeAccess.getFd(this);
    }

    public SeekableRandomAccessFile(String path, String mode) throws FileNotFoundException {
        super(path, mode);
        nativeFd = NativeAccess.getFd(this);
    }

    @Override
    public void seek(long offset) throws IOException {
        // Negative offsets go to super.seek, which throws IOException for them.
        if (nativeFd != null && offset >= 0) {
            NativeAccess.lseek64(nativeFd, offset, 0);
        } else {
            super.seek(offset);
        }
    }

    @Override
    public long getFilePointer() throws IOException {
        if (nativeFd != null) {
            // The offset that lseek64 returns is used directly as the file pointer.
            return NativeAccess.lseek64(nativeFd, 0, 1);
        } else {
            return super.getFilePointer();
        }
    }

}
