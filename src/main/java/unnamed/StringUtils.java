/*
 * Null-tolerant string helpers: emptiness tests, null-to-empty and trim-to-null conversion, and a
 * toString that passes null through.
 */
package unnamed;

public final class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }

  public static boolean isBlank(String s) {
    // Unlike isEmpty, whitespace-only text such as "  " also counts as blank.
    return s == null || s.trim().length() == 0;
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /** Trims s and returns null when nothing is left. */
  public static String trimToNull(String s) {
    if (s == null) {
      return null;
    }
    String trimmed = s.trim();
    return trimmed.length() == 0 ? null : trimmed;
  }

  public static String asString(Object o) {
    return o == null ? null : o.toString();
  }
}
