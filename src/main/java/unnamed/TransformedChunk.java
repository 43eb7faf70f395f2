/*
 * Wraps a DataChunk and runs each written slice through ChunkTransform, keyed by where the slice
 * lands in the volume.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** A chunk encrypted for the volume offset where it lands. */
final class TransformedChunk implements Chunk {
  private final ChunkTransform transform;
  private final long offset;
  private final DataChunk data;

  TransformedChunk(ChunkTransform transform, long offset, DataChunk data) {
    this.transform = transform;
    this.offset = offset;
    this.data = data;
  }

  @Override public long length() {
    return data.length();
  }

  @Override public void writeTo(OutputStream out, long from, long length) throws IOException {
    // The transform is applied to the bytes from copyOf rather than to data, at offset + from: a
    // chunk at 1000 written from 16 is transformed as position 1016.
    byte[] bytes = data.copyOf(from, length);
    transform.apply(bytes, 0, bytes.length, offset + from);
    out.write(bytes);
  }
}
