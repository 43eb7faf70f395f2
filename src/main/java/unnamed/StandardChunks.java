/*
 * Holds fixed byte chunks shared by all volumes; the class cannot be instantiated.
 */
package unnamed;

/** Fixed chunks of a volume. */
final class StandardChunks {
  /** Ends the data of a volume, before its trailer. */
  static final DataChunk END = new DataChunk(new byte[] {'E', 'N', 'D', 0}, 0, 4);

  private StandardChunks() {
  }
}
