/*
 * Wraps a slice of an array without copying it; SegmentHeader in BlockSink subclasses it and edits
 * data after the chunk is queued, which works because writeTo reads the array only when called.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** A chunk over a byte array; placeholders fill theirs later. */
public class DataChunk implements Chunk {
  protected final byte[] data;
  private final int offset;
  public final int size;

  public DataChunk(byte[] data, int offset, int size) {
    this.data = data;
    this.offset = offset;
    this.size = size;
  }

  @Override public final long length() {
    return size;
  }

  @Override public final void writeTo(OutputStream out, long from, long length) throws IOException {
    // from counts from the chunk's own offset; both values are cast to int, as size is an int.
    out.write(data, offset + (int) from, (int) length);
  }

  /**
   * Copies the same range writeTo would emit.
   */
  final byte[] copyOf(long from, long length) {
    return Arrays.copyOfRange(data, offset + (int) from, offset + (int) (from + length));
  }
}
