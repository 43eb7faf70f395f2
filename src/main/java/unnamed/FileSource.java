/*
 * Describes a source file for the archiver; its size class is 0 when no size limit
 * (Long.MAX_VALUE) applies and 1 otherwise.
 */
package unnamed;

import java.io.File;

final class FileSource extends SourceInfo {
  final B1Archiver archiver;

  final File file;

  final long maxSize;

  FileSource(B1Archiver archiver, File file, long maxSize) {
    this.archiver = archiver;
    this.file = file;
    this.maxSize = maxSize;
  }

  @Override public final String getPath() {
    return file.getPath();
  }

  @Override public final long getSizeClass() {
    return maxSize == Long.MAX_VALUE ? 0 : 1;
  }
}
