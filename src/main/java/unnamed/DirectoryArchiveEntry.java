package unnamed;

import java.io.IOException;

/**
 * Directory entry; nested entries are added through the archive.
 */
final class DirectoryArchiveEntry extends ArchiveEntry implements DirectoryVisitor {
  public DirectoryArchiveEntry(long id, ArchiveOutput archive, DirectoryArchiveEntry dir, EntryMeta meta) {
    super(id, archive, dir, meta);
  }

  /**
   * Adds a file inside this directory
   */
  @Override
  public EntryWriter visitFile(EntryMeta meta, Long size) throws IOException {
    return archive.addFile(this, meta, size);
  }

  /**
   * Adds a directory inside this directory
   */
  @Override
  public DirectoryVisitor visitDirectory(EntryMeta meta) throws IOException {
    return archive.addDirectory(this, meta);
  }

  /**
   * Writes directory header.
   */
  @Override
  public void begin() throws IOException {
    // Record type 3 starts a directory.
    startEntry(3);
  }

  @Override
  public void end() throws IOException {
    // Record type 4 ends it. Nested entries close their parent first, so it may already be closed.
    closeEntry(4);
  }

  /** Nothing to finish for directories */
  @Override
  public void finish() throws IOException {
  }

  /**
   * Directories have no content, so no block switch is needed.
   */
  @Override
  protected void finalizeEntry() throws IOException {
  }
}
