/*
 * Opens a file for writing and exposes, as a public field, the descriptor NativeAccess.getFd
 * obtains for it, which may be null.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.openintents.util.NativeAccess;

public final class SeekableFileOutputStream extends FileOutputStream {

    public final Integer nativeFd;

    public SeekableFileOutputStream(File file) throws FileNotFoundException {
        super(file);
        nativeFd = NativeAccess.getFd(this);
    }

}
