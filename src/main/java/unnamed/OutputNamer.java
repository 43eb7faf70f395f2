/*
 * Names each volume file of an archive being written from SourceInfo's path and size class.
 */
package unnamed;

/**
 * Volume file names of an archive being written. Unsplit: the path itself. Split: ".partN" before
 * the extension, so "a.b1" gives "a.part1.b1", "a.part2.b1", ...
 */
public final class OutputNamer {
  private final SourceInfo source;

  OutputNamer(SourceInfo source) {
    this.source = source;
  }

  public String nameFor(long i) {
    String path = source.getPath();
    if (source.getSizeClass() == 0) return path;
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    // The slash check keeps a dot in a folder name or a leading dot from being used, so "d.x/a"
    // gives "d.x/a.part1".
    if (dot <= slash + 1) dot = path.length();
    return path.substring(0, dot) + ".part" + i + path.substring(dot);
  }
}
