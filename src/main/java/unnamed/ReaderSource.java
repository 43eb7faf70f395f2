/*
 * Opens a block of an archive being read by passing a BlockPosition's volume index and block
 * offset to ArchiveReader.openBlock; the inner offset is not used here.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Opens the blocks of an archive being read. */
final class ReaderSource {
  private final ArchiveReader reader;

  ReaderSource(ArchiveReader reader) {
    this.reader = reader;
  }

  /** The block's data from its start. */
  InputStream open(BlockPosition position) throws IOException {
    return reader.openBlock(position.volumeIndex, position.blockOffset);
  }
}
