/*
 * Seekable archive output that writes into a part file and tracks it in the archiver's
 * createdFiles. open may be called only once. On commit the part file is renamed to its target,
 * and the tracked entry is swapped from the part file to the target. Seeking uses a native lseek64
 * when a descriptor exists and the position is non-negative, otherwise the file channel.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.openintents.util.NativeAccess;

import com.google.common.base.Preconditions;

final class TempFileOutput extends SeekableOutput {
  final B1Archiver archiver;

  final File file;

  private PartFileWriter tempFile;

  TempFileOutput(B1Archiver archiver, File file) {
    this.archiver = archiver;
    this.file = file;
  }

  @Override public final OutputStream open() throws IOException {
    Preconditions.checkState(tempFile == null);
    tempFile = new PartFileWriter(file, PlainNameResolver.INSTANCE);
    archiver.createdFiles.add(tempFile.partFile);
    return new SeekableFileOutputStream(tempFile.partFile);
  }

  @Override public final void seek(OutputStream output, long pos) throws IOException {
    SeekableFileOutputStream stream = (SeekableFileOutputStream) output;
    if (stream.nativeFd != null && pos >= 0L) {
      // 0 = SEEK_SET
      NativeAccess.lseek64(stream.nativeFd, pos, 0);
    } else {
      stream.getChannel().position(pos);
    }
  }

  @Override public final void commit() throws IOException {
    tempFile.commit();
    // The part file must still be tracked; otherwise this check fails before the target is added.
    Preconditions.checkState(archiver.createdFiles.remove(tempFile.partFile));
    archiver.createdFiles.add(tempFile.target);
  }
}
