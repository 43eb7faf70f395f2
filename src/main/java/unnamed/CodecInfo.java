/*
 * Built only through from, which gives null without a filter and otherwise fixed limits, with
 * skipIncompressible set only when the scheme is exactly "smart".
 */
package unnamed;

/** Compression settings taken from a CompressionFilter; null without one. */
final class CodecInfo {
  final CompressionFilter filter;
  /** Files of known compressed types are stored. */
  final boolean skipIncompressible;
  /** Uncompressed bytes after which the next compressed file starts a new block. */
  final long blockLimit;
  final int dictionarySize;
  final int niceLength;

  private CodecInfo(CompressionFilter filter, boolean skipIncompressible) {
    this.filter = filter;
    this.skipIncompressible = skipIncompressible;
    // The same for every filter: 16 MiB block limit, 1 MiB dictionary and nice length 32, whatever
    // the scheme.
    this.blockLimit = 1 << 24;
    this.dictionarySize = 1 << 20;
    this.niceLength = 32;
  }

  static CodecInfo from(CompressionFilter filter) {
    return filter == null ? null : new CodecInfo(filter, "smart".equals(filter.scheme));
  }
}
