/*
 * Lets a volume writer stream any slice of a chunk's bytes, starting at from.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Bytes written into a volume at a known offset. */
public interface Chunk {
  long length();

  void writeTo(OutputStream out, long from, long length) throws IOException;
}
