/*
 * Reserves LongCodec.MAX_SIZE bytes holding a null and later rewrites them with the value at the
 * same width, so the length never changes.
 */
package unnamed;

/** A number written now as null and filled in later, at the full width of a long. */
final class SizePlaceholder extends DataChunk {
  private final LongCodec codec;

  SizePlaceholder(LongCodec codec) {
    super(new byte[LongCodec.MAX_SIZE], 0, LongCodec.MAX_SIZE);
    this.codec = codec;
    codec.encode(null, data, 0, LongCodec.MAX_SIZE);
  }

  void assign(long value) {
    codec.encode(value, data, 0, LongCodec.MAX_SIZE);
  }
}
