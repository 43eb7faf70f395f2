/*
 * Visitors nest: visitDirectory returns the visitor for that folder's entries, and visitFile the
 * writer for one file's data.
 */
package unnamed;

import java.io.IOException;

/**
 * Receives the entries of one folder of an archive, when writing (ArchiveOutput) or reading
 * (FileTreeWriter). A null result skips the entry.
 */
public interface DirectoryVisitor {
  EntryWriter visitFile(EntryMeta meta, Long size) throws IOException;

  DirectoryVisitor visitDirectory(EntryMeta meta) throws IOException;

  void finish() throws IOException;
}
