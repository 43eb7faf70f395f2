/*
 * Two overloads, each wrapping its argument in a new OutputNamer or NameIterator.
 */
package unnamed;

/** Makes the volume namers of the B1 writer and reader. */
final class NameHelper {
  static OutputNamer create(SourceInfo source) {
    return new OutputNamer(source);
  }

  static NameIterator create(NameMatcher matcher) {
    return new NameIterator(matcher);
  }
}
