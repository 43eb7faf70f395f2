/*
 * Collects file and directory entries through the visitor calls and numbers them from 1, keeping
 * them in insertion order. finish then writes every entry's start record, then every closing
 * record (files write their content there), then marks the metadata position in a stored block.
 * Metadata positions use a placeholder protocol: updateMetadata writes a 0 and a position
 * placeholder, and the next flushMetadata assigns it the stream position marked at that moment.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main archive-building class.
 * Stores entries in an internal list and writes them on archive "finish".
 */
public final class ArchiveOutput implements DirectoryVisitor {
  private final List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
  private PositionPlaceholder pendingMeta;
  /** Archive stream */
  public final CompressingOutputStream stream;
  /**
   * Pre-incremented and shared by all directories, so ids are unique within this output and the
   * first is 1.
   */
  public long nextId;

  public ArchiveOutput(ArchiveParams settings) {
    stream = new CompressingOutputStream(settings);
  }

  @Override
  public EntryWriter visitFile(EntryMeta meta, Long size) throws IOException {
    // Entries added directly to the archive have no parent directory.
    return addFile(null, meta, size);
  }

  @Override
  public DirectoryVisitor visitDirectory(EntryMeta meta) throws IOException {
    return addDirectory(null, meta);
  }

  @Override
  public void finish() throws IOException {
    finish(true);
  }

  public FileArchiveEntry addFile(DirectoryArchiveEntry dir, EntryMeta meta, Long size) throws IOException {
    long id = ++nextId;
    FileArchiveEntry entry = new FileArchiveEntry(id, this, dir, meta, size);
    entries.add(entry);
    return entry;
  }

  public DirectoryVisitor addDirectory(DirectoryArchiveEntry dir, EntryMeta meta) throws IOException {
    long id = ++nextId;
    DirectoryArchiveEntry out = new DirectoryArchiveEntry(id, this, dir, meta);
    entries.add(out);
    return out;
  }

  public void finish(boolean skipIfEmpty) throws IOException {
    // The visitor's finish passes true, so an empty archive writes nothing, while finish(false)
    // writes even with no entries.
    if (skipIfEmpty && entries.isEmpty()) return;
    flushEntries();
    finishEntries();
    // A stored block ends any running encoder before the metadata position is marked.
    stream.beginBlock(false);
    flushMetadata();
    entries.clear();
    stream.flushAll();
  }

  private void flushEntries() throws IOException {
    // This marks the metadata dirty so that the first updateMetadata in finishEntries writes a
    // fresh placeholder.
    flushMetadata();
    for (ArchiveEntry entry : entries)
      entry.begin();
  }

  private void finishEntries() throws IOException {
    updateMetadata();
    // This starts compression only when a codec is configured; each file may switch the block type
    // again in its finalizeEntry.
    stream.beginBlock(true);
    for (ArchiveEntry entry : entries)
      entry.end();
  }

  /**
   * Set by flushMetadata and cleared by updateMetadata, so at most one placeholder is written per
   * flush.
   */
  private boolean dirty;

  private void flushMetadata() throws IOException {
    BlockPosition position = stream.markPosition();
    if (pendingMeta != null) {
      pendingMeta.assign(position);
      pendingMeta = null;
    }
    dirty = true;
  }

  /**
   * Writes a position placeholder, which is assigned
   * with the stream position on the next metadata flush.
   */
  public void updateMetadata() throws IOException {
    // After flushMetadata, a first updateMetadata writes a placeholder; a second finds dirty false
    // and writes nothing.
    if (dirty && pendingMeta == null) {
      pendingMeta = stream.newPositionPlaceholder();
      LongCodec.write(0L, stream);
      stream.writeChunk(pendingMeta);
    }
    dirty = false;
  }
}
