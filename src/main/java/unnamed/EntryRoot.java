/*
 * Supplies the entries to pack by feeding them to a DirectoryVisitor.
 */
package unnamed;

import java.io.IOException;

/** The entries to pack. */
public interface EntryRoot {
  void addEntries(DirectoryVisitor visitor) throws IOException;
}
