/*
 * Tests whether a volume name exists as a file in the folder. It records the first missing
 * candidate on the FileTreeWriter and clears that record when a later name matches.
 */
package unnamed;

import java.io.File;

final class FolderChecker extends NameMatcher {
  final FileTreeWriter outer;

  final String name;

  final File folder;

  FolderChecker(FileTreeWriter outer, String name, File folder) {
    this.outer = outer;
    this.name = name;
    this.folder = folder;
  }

  @Override public final String getName() { return name; }

  @Override public final boolean matches(String name) {
    File file = new File(folder, name);
    if (file.isFile()) {
      outer.missingVolume = null;
      return true;
    } else {
      if (outer.missingVolume == null) {
        outer.missingVolume = file;
      }
      return false;
    }
  }
}
