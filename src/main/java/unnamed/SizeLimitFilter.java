/*
 * Accepts entries of unknown size or of at most 20971520 bytes (20 × 1024 × 1024).
 */
package unnamed;

final class SizeLimitFilter extends CompressionFilter {
  final B1ArchiverParams outer;

  SizeLimitFilter(B1ArchiverParams outer, String scheme) {
    super(scheme);
    this.outer = outer;
  }

  @Override public final boolean accepts(Long size) {
    return size == null || size <= 20971520L;
  }
}
