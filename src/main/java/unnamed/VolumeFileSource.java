/*
 * Opens one volume file of a multi-volume source and reports reading progress to FileTreeWriter,
 * splitting 98 progress points evenly among the volumes. Name and length come straight from the
 * file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.google.common.io.CountingInputStream;

final class VolumeFileSource extends VolumeSource {
  final FileTreeWriter outer;

  final File file;

  /**
   * volume counts from 1; the integer share leaves any remainder unused, so with 5 volumes each
   * gets 19 and the last ends at 95.
   */
  final long volumeCount, volume;

  VolumeFileSource(FileTreeWriter outer, File file, long volumeCount, long volume) {
    this.outer = outer;
    this.file = file;
    this.volumeCount = volumeCount;
    this.volume = volume;
  }

  @Override public final String getName() {
    return file.getName();
  }

  @Override public final Long getLength() {
    return file.length();
  }

  @Override public final InputStream openStream() throws IOException {
    CountingInputStream base = new CountingInputStream(new SeekableFileInputStream(file));
    // Integer division sets the per-volume share and start point. With volumeCount 7: 98 / 7 = 14,
    // so volume 3 starts at 14 * 2 = 28. Volume 1 starts at 0.
    return new ProgressInputStream(outer, base, base, file.length(), 98 / volumeCount * (volume - 1), (double) (98 / volumeCount));
  }
}
