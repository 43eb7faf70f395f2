/*
 * Output filter that counts written bytes on the archiver and reports progress as bytesWritten *
 * 98 / totalSize; 50 of 100 bytes gives 49.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ProgressOutputStream extends FilterOutputStream {
  final FileWriteAction action;

  final OutputStream target;

  ProgressOutputStream(FileWriteAction action, OutputStream stream, OutputStream target) {
    super(stream);
    this.action = action;
    this.target = target;
  }

  @Override public final void write(byte[] buffer, int offset, int length) throws IOException {
    // The bytes go straight to target, bypassing FilterOutputStream's default bulk write, which
    // sends data one byte at a time.
    target.write(buffer, offset, length);
    action.archiver.bytesWritten += length;
    // Progress is reported on a 0-98 scale
    action.archiver.listener.setProgress((int) (action.archiver.bytesWritten * 98 / action.archiver.totalSize));
  }
}
