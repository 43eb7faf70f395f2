/*
 * Pairs a scheme name with a size test that subclasses supply.
 */
package unnamed;

/** Compression scheme and the entry sizes it compresses. */
public abstract class CompressionFilter {
  /** Scheme name, "smart" also stores files of known compressed types. */
  public final String scheme;

  public CompressionFilter(String scheme) {
    this.scheme = scheme;
  }

  /**
   * The size is boxed, so null is a possible argument.
   */
  public abstract boolean accepts(Long size);
}
