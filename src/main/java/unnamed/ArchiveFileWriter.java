/*
 * Writes a single volume file. The constructor writes the header bytes from ArchiveHeaders, and
 * finish writes an END chunk and a trailer, then closes and commits the output. Between them,
 * chunks are either written at once at position or only reserved there and kept in an
 * offset-ordered map until flushPending seeks to each one. position counts bytes reserved so far.
 * positioned records whether the real output offset still equals position, so ensurePositioned
 * seeks only when a deferred write may have moved it. When a filter is set, each chunk is wrapped
 * together with its own offset.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.SortedMap;

import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

public final class ArchiveFileWriter {
  public OutputStream out;
  private final long maxSize;
  private BlockPosition catalog;
  private final ChunkTransform filter;
  private final SeekableOutput outputFactory;
  /** Next position where the content will be written */
  long position;
  /**
   * Cleared by addChunk and flushPending, set again by ensurePositioned after a seek.
   */
  private boolean positioned;
  /** Chunks to be written later, keyed by their offset */
  private final SortedMap<Long, Chunk> pendingChunks = Maps.newTreeMap();
  private long dataEnd;
  private long limit;
  final long volume;

  public ArchiveFileWriter(String name, long volume, Long time, String agent, long maxSize, SeekableOutput outputFactory, BlockPosition catalog, ChunkTransform filter) throws IOException {

    this.volume = volume;
    this.maxSize = maxSize;

    this.outputFactory = outputFactory;
    this.catalog = catalog;
    this.filter = filter;
    byte[] bytes = ArchiveHeaders.header(name, volume, time, agent, filter);
    // Content starts right after the header, so the first chunk's offset equals the header length.
    position = bytes.length;
    positioned = true;
    updateLimits();

    this.out = outputFactory.open();
    try {
      out.write(bytes);
    } catch (Throwable e) {
      // On failure the stream is closed quietly and the original error is rethrown.
      Closeables.close(out, true);
      throw e;
    }
  }

  public long remaining() {
    // Space left for chunks before the reserved END chunk and trailer; negative once the
    // reservation has been overrun.
    return dataEnd - position;
  }

  public boolean hasPending() {
    return !pendingChunks.isEmpty();
  }


  public void setCatalog(BlockPosition catalog) throws IOException {
    this.catalog = catalog;
    // A null catalog keeps the limits computed for the previous one.
    if (catalog != null) {
      updateLimits();
    }
  }

  public void addChunk(DataChunk data) throws IOException {
    Chunk wrapped = wrapChunk(position, data);
    // Only space is reserved here. With position 100 and a wrapped length of 20, the chunk is
    // keyed at 100 and position becomes 120; the bytes are written by flushPending.
    pendingChunks.put(position, wrapped);
    positioned = false;
    position += wrapped.length();
  }

  public void writeDirect(DataChunk data) throws IOException {
    Chunk wrapped = wrapChunk(position, data);
    ensurePositioned();
    writeTo(wrapped);
    position += wrapped.length();
  }

  public void flushPending() throws IOException {
    if (pendingChunks.isEmpty()) return;
    // Seeking to deferred offsets moves the real offset away from position, so the next direct
    // write must seek back.
    positioned = false;
    for (Map.Entry<Long, Chunk> entry : pendingChunks.entrySet()) {
      long offset = entry.getKey();
      outputFactory.seek(out, offset);
      writeTo(entry.getValue());
    }
    pendingChunks.clear();
  }

  public void finish(boolean last) throws IOException {
    try {
      flushPending();
      ensurePositioned();
      DataChunk eof = StandardChunks.END;
      writeTo(eof);
      // A non-last volume is padded to its limit. For example, with limit 1000, position 900 and
      // an END size of 4, fill is 96.
      long fill = last ? 0 : limit - position - eof.size;
      out.write(ArchiveHeaders.trailer(last, catalog, fill, filter));
    } catch (Throwable e) {
      // On failure the stream is closed quietly and the original error is rethrown.
      Closeables.close(out, true);
      throw e;
    }
    // Closing and committing happen only when everything above succeeded.
    out.close();
    outputFactory.commit();
  }

  private Chunk wrapChunk(long offset, DataChunk data) {
    // The offset is passed so the transform can depend on where the chunk sits in the file.
    return filter == null ? data : new TransformedChunk(filter, offset, data);
  }

  private void updateLimits() throws IOException {
    limit = Math.min(maxSize, Long.MAX_VALUE);
    // dataEnd leaves room for a non-last trailer with zero fill plus the END chunk.
    dataEnd = limit - ArchiveHeaders.trailer(false, catalog, 0L, filter).length - StandardChunks.END.size;
  }

  private void ensurePositioned() throws IOException {
    if (!positioned) {
      outputFactory.seek(out, position);
      positioned = true;
    }
  }

  private void writeTo(Chunk data) throws IOException {
    data.writeTo(out, 0L, data.length());
  }
}
