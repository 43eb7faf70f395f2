/*
 * Immutable triple that addresses one byte: BlockSink.position hands one out for the next byte
 * written, and BufferedRecordReader.seek opens the block and skips to it.
 */
package unnamed;

/**
 * A place in the archive: volume (1-based), offset in that volume where the block starts, and
 * offset in the block's uncompressed data.
 */
public final class BlockPosition {
  public final long volumeIndex, blockOffset, innerOffset;

  public BlockPosition(long volumeIndex, long blockOffset, long innerOffset) {
    this.volumeIndex = volumeIndex;
    this.blockOffset = blockOffset;
    this.innerOffset = innerOffset;
  }
}
