/*
 * Holds a loaded archive listing: the entry tree, the encrypted flag and the comment.
 */
package unnamed;

/**
 * The listing of an archive: its root entry, whether it is encrypted, and its comment.
 */
public final class ArchiveListing {

  public final FileRecord root;

  public boolean encrypted;

  public String comment;

  public ArchiveListing(FileRecord root) {
    this.root = root;
  }
}
