/*
 * Buffers written bytes and emits them as length-prefixed pieces of at most 65536 bytes. Writing
 * 70000 bytes gives a piece of 65536, then on close a piece of 4464 and the closing 0.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content of unknown size: pieces of length (LongCodec) and bytes, ended by a length 0 on close.
 * Does not close the archive stream.
 */
final class ArchiveOutputStream extends OutputStream {
  private final CompressingOutputStream out;
  private final byte[] buffer = new byte[65536];
  private int count;

  ArchiveOutputStream(CompressingOutputStream out) {
    this.out = out;
  }

  @Override public void write(int b) throws IOException {
    // The buffer is emptied only when it is full and more data arrives, so a piece is never split
    // early.
    if (count == buffer.length) flushBuffer();
    buffer[count++] = (byte) b;
  }

  @Override public void write(byte[] bytes, int offset, int length) throws IOException {
    while (length > 0) {
      if (count == buffer.length) flushBuffer();
      int n = Math.min(length, buffer.length - count);
      System.arraycopy(bytes, offset, buffer, count, n);
      count += n;
      offset += n;
      length -= n;
    }
  }

  private void flushBuffer() throws IOException {
    // An empty buffer writes nothing, because a length of 0 would end the content.
    if (count == 0) return;
    LongCodec.write(count, out);
    out.write(buffer, 0, count);
    count = 0;
  }

  @Override public void close() throws IOException {
    flushBuffer();
    // The zero length is the only end marker; close leaves the underlying stream open.
    LongCodec.write(0L, out);
  }
}
