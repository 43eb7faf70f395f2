/*
 * Read-only view of an entry's name and its optional modification time.
 */
package unnamed;

/** Name and modification time (ms, or null) of an archive entry. */
public interface EntryMeta {
  String getName();

  Long getLastModified();
}
