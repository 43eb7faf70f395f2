/*
 * Output stream for an archive that reports its current BlockPosition and accepts chunks filled in
 * later.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Archive stream that knows its position and takes chunks filled in later. */
public abstract class PositionedStream extends OutputStream {
  public abstract BlockPosition position() throws IOException;

  public abstract void writeChunk(Chunk chunk) throws IOException;
}
