/*
 * Reserves room in the output for a BlockPosition that is known only later. The constructor writes
 * three nulls into one buffer, and assign overwrites the same fields in place. With widths 2, 4
 * and 2, the volume index sits at byte 0, the block offset at 2 and the inner offset at 6, in 8
 * bytes.
 */
package unnamed;

/** A BlockPosition written now as three nulls of the given widths and filled in later. */
public final class PositionPlaceholder extends DataChunk {
  private final int indexSize, offsetSize, innerSize;

  public PositionPlaceholder(int indexSize, int offsetSize, int innerSize) {
    super(new byte[indexSize + offsetSize + innerSize], 0, indexSize + offsetSize + innerSize);
    this.indexSize = indexSize;
    this.offsetSize = offsetSize;
    this.innerSize = innerSize;
    LongCodec.DEFAULT.encode(null, data, 0, indexSize);
    LongCodec.DEFAULT.encode(null, data, indexSize, offsetSize);
    LongCodec.DEFAULT.encode(null, data, indexSize + offsetSize, innerSize);
  }

  public void assign(BlockPosition position) {
    LongCodec.DEFAULT.encode(position.volumeIndex, data, 0, indexSize);
    LongCodec.DEFAULT.encode(position.blockOffset, data, indexSize, offsetSize);
    LongCodec.DEFAULT.encode(position.innerOffset, data, indexSize + offsetSize, innerSize);
  }
}
