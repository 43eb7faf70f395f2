/*
 * Builds an in-memory tree of FileRecord nodes under a caller-supplied root from slash-separated
 * entry paths, one put call per entry. Each call walks the path from the root segment by segment
 * and creates folder nodes on the way, so entries can arrive in any order and a folder's own entry
 * may come after its contents.
 */
package unnamed;

import com.google.common.collect.Maps;

public final class ArchiveTreeBuilder {

  private final FileRecord root;

  public ArchiveTreeBuilder(FileRecord root) {
    this.root = root;
  }

  public final void put(boolean isFolder, String path, Long modified, Long size) {
    // Example: "a/b/c.txt/" is trimmed to "a/b/c.txt"; the loop then enters or creates a and b and
    // stores c.txt under b.
    while (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
      // trim trailing slashes
      path = path.substring(0, path.length() - 1);
    }
    FileRecord node = root;
    int start = 0;
    while (true) {
      int end = path.indexOf('/', start);
      if (end < 0) {
        // No more slashes, add full name
        String name = path.substring(start);
        if (isFolder) {
          getOrCreateChild(node, name).modified = modified;
        }
        else {
          // A file entry replaces any node already stored under this name.
          node.children.put(name, new FileRecord(name, modified, size, null));
        }
        return;
      }
      // Create folder if needed and traverse into it
      node = getOrCreateChild(node, path.substring(start, end));
      // Repeat with rest of path after slash
      start = end + 1;
    }
  }

  private static FileRecord getOrCreateChild(FileRecord parent, String name) {
    FileRecord child = parent.children.get(name);
    // A null children map marks a file; a file found where a folder is needed is replaced by a new
    // empty folder.
    if (child == null || child.children == null) {
      child = new FileRecord(name, null, null, Maps.newHashMap());
      parent.children.put(name, child);
    }
    return child;
  }
}
