/*
 * Holds a set of extensions of files that are already compressed. defaultExtensions builds a new
 * mutable HashSet on every call, so a caller may change its copy freely. Entries are lower case,
 * so a lookup has to use the lower-case extension to match.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Lower-case extensions of files that are already compressed. */
final class IncompressibleFiles {
  static IncompressibleFiles instance;

  final Set<String> extensions;

  IncompressibleFiles(Set<String> extensions) {
    this.extensions = extensions;
  }

  static Set<String> defaultExtensions() {
    return new HashSet<String>(Arrays.asList(
        "b1", "zip", "rar", "7z", "gz", "tgz", "bz2", "tbz2", "xz", "txz", "lzma", "z", "zst", "cab",
        "jar", "apk", "docx", "xlsx", "pptx", "odt", "ods", "odp", "epub",
        "jpg", "jpeg", "png", "gif", "webp",
        "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wma",
        "mp4", "m4v", "mkv", "avi", "mov", "webm", "wmv", "3gp", "flv"));
  }
}
