/*
 * Wraps BufferedRecordReader as an InputStream so stream helpers can read records, and adds seek
 * to a BlockPosition; reads and close pass straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** The record stream of an archive being read, positioned by seek. */
public final class RecordReader extends InputStream {
  private final BufferedRecordReader reader;

  RecordReader(BufferedRecordReader reader) {
    this.reader = reader;
  }

  public void seek(BlockPosition position) throws IOException {
    reader.seek(position);
  }

  @Override public int read() throws IOException {
    byte[] one = new byte[1];
    // The byte is masked to 0..255, so 0xff reads as 255, and -1 comes only from a negative count.
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  @Override public int read(byte[] bytes, int offset, int length) throws IOException {
    return reader.read(bytes, offset, length);
  }

  @Override public void close() throws IOException {
    reader.close();
  }
}
