/*
 * Derives the file name of each volume of an archive being read from the first volume's name. It
 * keeps only names that the NameMatcher reports as existing. getName picks one of three name
 * shapes for volume i, and getVolumeCount probes volume 2, 3 and so on until a name is missing.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Volume file names of an archive being read, from the name of its first volume: "a.part1.b1"
 * (or "a.part01.b1") gives "a.part2.b1" (or "a.part02.b1") for volume 2; a name without a part
 * number gives "a.part2.b1" for "a.b1".
 */
public final class NameIterator {
  private static final Pattern PART = Pattern.compile("(.*\\.part)(\\d+)(\\.[^.]*)?", Pattern.CASE_INSENSITIVE);

  private final NameMatcher matcher;

  NameIterator(NameMatcher matcher) {
    this.matcher = matcher;
  }

  /** The number of volumes found, counting from 1 up to the first missing one. */
  public int getVolumeCount() {
    // Volume 1 is counted without a check, and the loop stops at the first gap.
    int count = 1;
    while (getName(count + 1) != null) count++;
    return count;
  }

  /** The name of volume i, or null when there is no such file. */
  public String getName(long i) {
    String name = matcher.getName();
    String candidate;
    Matcher part = PART.matcher(name);
    if (part.matches()) {
      String number = Long.toString(i);
      while (number.length() < part.group(2).length()) number = "0" + number;
      candidate = part.group(1) + number + (part.group(3) == null ? "" : part.group(3));
    } else if (i == 1) {
      candidate = name;
    } else {
      int dot = name.lastIndexOf('.');
      if (dot <= 0) dot = name.length();
      candidate = name.substring(0, dot) + ".part" + i + name.substring(dot);
    }
    return matcher.matches(candidate) ? candidate : null;
  }
}
