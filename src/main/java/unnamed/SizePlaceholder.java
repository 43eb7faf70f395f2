package unnamed;

/** A number written now as null and filled in later, at the full width of a long. */
final class SizePlaceholder extends DataChunk {
  private final LongReader codec;

  SizePlaceholder(LongReader codec) {
    super(new byte[LongReader.MAX_SIZE], 0, LongReader.MAX_SIZE);
    this.codec = codec;
    codec.encode(null, data, 0, LongReader.MAX_SIZE);
  }

  void assign(long value) {
    codec.encode(value, data, 0, LongReader.MAX_SIZE);
  }
}
