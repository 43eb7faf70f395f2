/*
 * Writes one entry's records into the archive's shared compressing stream: a start record and,
 * later, a closing record. startEntry writes the record type, then either the known end position
 * or a placeholder chunk, then the common header. closeEntry runs once per entry. It ends the
 * parent, lets the subclass pick its block type, captures the writer's position and fills the
 * placeholder with it. It then writes the closing record type and the header again.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Basic entry writer */
abstract class ArchiveEntry {
  private final long id;
  protected final EntryMeta info;
  private final DirectoryArchiveEntry parent;
  protected final ArchiveOutput archive;
  protected final CompressingOutputStream stream;
  private BlockPosition endPosition;
  private PositionPlaceholder endPlaceholder;
  protected boolean closed;

  protected ArchiveEntry(long id, ArchiveOutput archive, DirectoryArchiveEntry dir, EntryMeta meta) {
    this.id = id;
    this.archive = archive;
    this.parent = dir;
    this.info = meta;
    stream = archive.stream;
  }

  /**
   * Writes entry header so stream writer may write file content
   */
  protected final void startEntry(int recordType) throws IOException {
    writeLong(recordType);
    // endPosition is only set by closeEntry, so a first start writes a placeholder; a start after
    // closing writes the three coordinates directly.
    if (endPosition != null) {
      writeLong(endPosition.volumeIndex);
      writeLong(endPosition.blockOffset);
      writeLong(endPosition.innerOffset);
    } else {
      endPlaceholder = stream.newPositionPlaceholder();
      stream.writeChunk(endPlaceholder);
    }
    writeHeader();
  }

  /**
   * Prepares for stream to be closed
   */
  protected final boolean closeEntry(int recordType) throws IOException {
    if (closed) return false;
    // The parent's closing record is written before this entry's; its closed flag stops a second
    // write when siblings also end it.
    if (parent != null) parent.end();
    closed = true;
    finalizeEntry();
    // get stream offset
    endPosition = stream.getWriter().position();
    // assign the end position to the placeholder written by startEntry
    if (endPlaceholder != null) endPlaceholder.assign(endPosition);
    writeLong(recordType);
    writeHeader();
    return true;
  }

  /** Notifies archive entry if it needs a new block */
  protected abstract void finalizeEntry() throws IOException;

  private void writeHeader() throws IOException {
    writeLong(id);
    ArchiveEntry parentEntry = parent;
    // Top-level entries write a null parent id.
    writeBoxed(parentEntry == null ? null : Long.valueOf(parentEntry.id));
    writeString(info.getName());
    Long time = info.getLastModified();
    // The modification time is written as tag 0 followed by its value; the null written next ends
    // the optional fields.
    if (time != null) {
      writeLong(0);
      writeBoxed(time);
    }
    writeBoxed(null);
  }

  public abstract void begin() throws IOException;

  public abstract void end() throws IOException;

  protected final void writeBoxed(Long value) throws IOException {
    LongCodec.write(value, stream);
  }

  private void writeLong(long value) throws IOException {
    LongCodec.write(value, stream);
  }

  private void writeString(String name) throws IOException {
    // The length prefix counts UTF-8 bytes, not characters, so "é" is written with length 2.
    byte[] array = name.getBytes(StandardCharsets.UTF_8);
    writeLong(array.length);
    stream.write(array);
  }
}
