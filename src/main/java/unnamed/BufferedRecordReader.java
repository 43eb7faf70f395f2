/*
 * Serves the bytes of blocks opened by ReaderSource, copying each read of up to 64 KiB from the
 * block stream through a byte array into the handle's ByteBuffer. seek must come before read, and
 * read returns -1 when no block is open or the block has ended. start and count mark the unread
 * part of the buffer, and position the block offset just past it.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import com.google.common.io.ByteStreams;

/**
 * Reads the data of one block at a time through a buffer of the current BufferFactory. A seek
 * forward in the same block skips instead of opening it again, so entries read in the order
 * written decode each block once.
 */
final class BufferedRecordReader implements Closeable {
  private static final int SIZE = 65536;

  private final ReaderSource source;
  private final BufferHandle handle = BufferFactory.current.createBuffer();
  private final byte[] bytes = new byte[SIZE];
  private InputStream block;
  private BlockPosition blockStart;
  /** Offset in the block of the next byte read from it into the buffer. */
  private long position;
  private int start, count;

  BufferedRecordReader(ReaderSource source) {
    this.source = source;
  }

  void seek(BlockPosition target) throws IOException {
    // position - count is the block offset of the next unread byte; only forward seeks in the open
    // block take this path, backward ones reopen the block.
    if (block != null && target.volumeIndex == blockStart.volumeIndex && target.blockOffset == blockStart.blockOffset
        && target.innerOffset >= position - count) {
      long skip = target.innerOffset - (position - count);
      // Example: position 65536 and count 1000 put the next byte at 64536; target 64736 gives skip
      // 200 inside the buffer, while target 70000 gives skip 5464, so the 1000 buffered bytes are
      // dropped and 4464 skipped in the stream.
      if (skip <= count) {
        start += skip;
        count -= skip;
        return;
      }
      skip -= count;
      count = 0;
      ByteStreams.skipFully(block, skip);
      position += skip;
      return;
    }
    close();
    block = source.open(target);
    blockStart = target;
    // position is set again after skipping, so it ends at the target's inner offset.
    position = 0;
    ByteStreams.skipFully(block, target.innerOffset);
    position = target.innerOffset;
  }

  int read(byte[] out, int offset, int length) throws IOException {
    if (length == 0) return 0;
    // The stream is read only when the buffer is empty, so a call returns at most the buffered
    // bytes and may return fewer than length.
    if (count == 0 && !fill()) return -1;
    int n = Math.min(length, count);
    ByteBuffer buffer = buffer();
    buffer.position(start);
    buffer.get(out, offset, n);
    start += n;
    count -= n;
    return n;
  }

  private boolean fill() throws IOException {
    if (block == null) return false;
    // Bytes land in the array first and are then copied into the ByteBuffer, whose capacity
    // reserve guarantees.
    int n = block.read(bytes, 0, SIZE);
    if (n < 0) return false;
    ByteBuffer buffer = buffer();
    buffer.clear();
    buffer.put(bytes, 0, n);
    position += n;
    start = 0;
    count = n;
    return true;
  }

  private ByteBuffer buffer() {
    // Called on every access; the default heap handle allocates only on the first. The cast needs
    // the factory to hand out ByteBufferHandle instances.
    handle.reserve(SIZE);
    return ((ByteBufferHandle) handle).buffer;
  }

  @Override public void close() throws IOException {
    count = 0;
    if (block != null) {
      // block is cleared before closing, so a close that throws still leaves the reader closed.
      InputStream closing = block;
      block = null;
      closing.close();
    }
  }
}
