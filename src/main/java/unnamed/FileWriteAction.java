/*
 * Copies a whole file to the archive stream through ProgressOutputStream. The length is taken
 * before copying, and the check fails if fewer bytes are copied, for instance when the file
 * shrinks during the copy.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

final class FileWriteAction implements OutputWriter {
  final B1Archiver archiver;

  final File file;

  FileWriteAction(B1Archiver archiver, File file) {
    this.archiver = archiver;
    this.file = file;
  }

  @Override public final void writeTo(OutputStream stream) throws IOException {
    long offset = 0;
    long length = file.length() - offset;
    long bytesWritten = Files.asByteSource(file).slice(offset, length).copyTo(new ProgressOutputStream(this, stream, stream));
    Preconditions.checkState(bytesWritten == length);
  }
}
