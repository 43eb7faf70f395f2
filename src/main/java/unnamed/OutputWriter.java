/*
 * Callback that writes some content into a given stream, as PendingFile does for an entry.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Writes some content into a stream. */
public interface OutputWriter {
  void writeTo(OutputStream stream) throws IOException;
}
