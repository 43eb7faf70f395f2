package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.SortedMap;

import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

public final class ArchiveFileWriter {
  public OutputStream out;
  private final long totalSize;
  private BlockPosition range;
  private final ChunkTransform filter;
  private final SeekableOutput outputFactory;
  /** Next position where the content will be written */
  long position;
  /**
   * When true, out is already positioned at position. Any reserved gap or seek clears it.
   */
  private boolean headerWritten;
  /** Chunks to be written later, keyed by their offset */
  private final SortedMap<Long, Chunk> pendingChunks = Maps.newTreeMap();
  private long dataEnd;
  private long limit;
  final long startOffset;

  public ArchiveFileWriter(String name, long chunkSize, Long time, String agent, long totalSize, SeekableOutput rangeFactory, BlockPosition range, ChunkTransform filter) throws IOException {

    startOffset = chunkSize;
    this.totalSize = totalSize;

    this.outputFactory = rangeFactory;
    this.range = range;
    this.filter = filter;
    byte[] bytes = ArchiveHeaders.header(name, chunkSize, time, agent, filter);
    // Data starts right after the header bytes. The limits are computed before the output is
    // opened.
    position = bytes.length;
    headerWritten = true;
    updateLimits();

    this.out = rangeFactory.open();
    try {
      out.write(bytes);
    } catch (Throwable e) {
      // On failure the stream is closed quietly and the original error is rethrown.
      Closeables.close(out, true);
      throw e;
    }
  }

  public long remaining() {
    // Bytes left before the space kept for END and the trailer. Can be negative.
    return dataEnd - position;
  }

  public boolean hasPending() {
    return !pendingChunks.isEmpty();
  }


  public void setRange(BlockPosition range) throws IOException {
    this.range = range;
    if (range != null) {
      updateLimits();
    }
  }

  /**
   * Space is reserved now and filled later by flushPending at this offset.
   */
  public void addChunk(DataChunk data) throws IOException {
    Chunk wrapped = wrapChunk(position, data);
    pendingChunks.put(position, wrapped);
    headerWritten = false;
    position += wrapped.length();
  }

  public void writeDirect(DataChunk data) throws IOException {
    Chunk wrapped = wrapChunk(position, data);
    flushHeader();
    writeTo(wrapped);
    position += wrapped.length();
  }

  /**
   * Each chunk is written at its own offset, in ascending order. The next direct write seeks back
   * first.
   */
  public void flushPending() throws IOException {
    if (pendingChunks.isEmpty()) return;
    headerWritten = false;
    for (Map.Entry<Long, Chunk> entry : pendingChunks.entrySet()) {
      long offset = entry.getKey();
      outputFactory.seek(out, offset);
      writeTo(entry.getValue());
    }
    pendingChunks.clear();
  }

  public void finish(boolean writeLimit) throws IOException {
    try {
      flushPending();
      flushHeader();
      DataChunk eof = StandardChunks.END;
      writeTo(eof);
      // Fill is limit minus position minus the END size: 1000 - 900 - 4 gives 96.
      long fill = writeLimit ? 0 : limit - position - eof.size;
      out.write(ArchiveHeaders.trailer(writeLimit, range, fill, filter));
    } catch (Throwable e) {
      // On failure the stream is closed quietly and the original error is rethrown.
      Closeables.close(out, true);
      throw e;
    }
    out.close();
    outputFactory.commit();
  }

  private Chunk wrapChunk(long offset, DataChunk data) {
    // The transform gets the offset where the chunk will land.
    return filter == null ? data : new TransformedChunk(filter, offset, data);
  }

  private void updateLimits() throws IOException {
    limit = Math.min(totalSize, Long.MAX_VALUE);
    // Keeps room for a zero-fill trailer and the END chunk.
    dataEnd = limit - ArchiveHeaders.trailer(false, range, 0L, filter).length - StandardChunks.END.size;
  }

  private void flushHeader() throws IOException {
    if (!headerWritten) {
      outputFactory.seek(out, position);
      headerWritten = true;
    }
  }

  private void writeTo(Chunk data) throws IOException {
    data.writeTo(out, 0L, data.length());
  }
}
