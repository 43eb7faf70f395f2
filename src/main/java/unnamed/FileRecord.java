/*
 * A node of an in-memory archive tree. Only modified is not final, so it alone can be updated
 * after the tree is built; the others are fixed at construction.
 */
package unnamed;

import java.util.Map;

/**
 * One entry of an archive's listing: a file when children is null, else a folder whose children
 * are keyed by name.
 */
public final class FileRecord {
  public final String name;
  public Long modified;
  public final Long size;
  public final Map<String, FileRecord> children;

  public FileRecord(String name, Long modified, Long size, Map<String, FileRecord> children) {
    this.name = name;
    this.modified = modified;
    this.size = size;
    this.children = children;
  }
}
