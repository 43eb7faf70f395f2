/*
 * Keeps the ByteBuffer in a public field that reserve implementations replace and
 * BufferedRecordReader reads.
 */
package unnamed;

import java.nio.ByteBuffer;

/** A BufferHandle over a ByteBuffer, set by reserve. */
public abstract class ByteBufferHandle extends BufferHandle {
  public ByteBuffer buffer;
}
