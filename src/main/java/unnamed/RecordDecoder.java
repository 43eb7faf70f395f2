/*
 * Holds the state built while scanning a catalog: folders by id, with the root under the null key,
 * and the PendingFile list of entries whose content is written later. Static helpers read a
 * three-number BlockPosition and wrap an EntryHeader as EntryMeta.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** State of a catalog scan: the folders seen (the root under the null id) and files to write. */
final class RecordDecoder {
  /**
   * LinkedHashMap keeps folders in the order they were added.
   */
  final Map<Long, DirectoryVisitor> directories = new LinkedHashMap<Long, DirectoryVisitor>();
  final List<PendingFile> pendingFiles = new ArrayList<PendingFile>();

  RecordDecoder(DirectoryVisitor root) {
    directories.put(null, root);
  }

  static BlockPosition readOffset(RecordReader in) throws IOException {
    // Read in the same order PositionPlaceholder writes them: volume index, block offset, inner
    // offset.
    long volumeIndex = EntryHeader.required(LongCodec.read(in));
    long offset = EntryHeader.required(LongCodec.read(in));
    long inner = EntryHeader.required(LongCodec.read(in));
    return new BlockPosition(volumeIndex, offset, inner);
  }

  static EntryMeta toEntry(final EntryHeader header) {
    return new EntryMeta() {
      @Override public String getName() {
        return header.name;
      }

      @Override public Long getLastModified() {
        return header.time;
      }
    };
  }
}
