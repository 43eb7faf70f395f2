/*
 * Input filter that reports read progress before each block read. The value is base + scale *
 * bytesRead / length; with base 0, scale 100, length 10240 and 5120 bytes read it reports 50. Only
 * the bulk read override reports progress.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.common.io.CountingInputStream;

final class ProgressInputStream extends FilterInputStream {
  final FileTreeWriter outer;

  final CountingInputStream counter;

  final long length;

  final double base, scale;

  ProgressInputStream(FileTreeWriter outer, InputStream in, CountingInputStream counter, long length, double base, double scale) {
    super(in);
    this.outer = outer;
    this.counter = counter;
    this.length = length;
    this.base = base;
    this.scale = scale;
  }

  @Override public final int read(byte[] buffer, int offset, int length) throws IOException {
    if (this.counter.getCount() < this.length - 1024L) {
      // No updates during the last 1 KiB of the volume
      outer.listener.setProgress((int) (base + scale * this.counter.getCount() / this.length));
    }
    return super.read(buffer, offset, length);
  }
}
