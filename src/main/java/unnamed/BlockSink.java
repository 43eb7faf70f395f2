/*
 * Splits one byte stream into blocks and the blocks into size-limited volumes, each an
 * ArchiveFileWriter opened on demand. Every write goes through openSegment, which records where
 * the current block began; position reports that start plus the bytes already put in the block, so
 * callers can address data before it is compressed or read. Segment headers are queued empty and
 * filled by endBlock or continueInNextVolume once the length is known. Volume 1 also carries a
 * count placeholder and stays held until close, which finishes the earlier volumes first and the
 * current one last.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The block and volume sink of the B1 writer. Data goes into blocks, stored or LZMA; a block is
 * one or more segments, each led by a kind byte (1 stored, 2 LZMA, + 0x80 when the block goes on
 * in the next volume) and an 8-byte length filled in when the segment ends. A block that reaches
 * the end of a volume goes on in a segment right after the next volume's header. Volumes that
 * hold chunks written through writeChunk stay open until close, so those can be filled in late;
 * the others are finished once full.
 */
public final class BlockSink extends PositionedStream {
  /**
   * One kind byte plus an eight-byte big-endian length.
   */
  static final int SEGMENT_HEADER = 9;
  static final int STORED = 1, COMPRESSED = 2, CONTINUED = 0x80;
  /** A stored block ends at the next position asked for once it holds this many bytes. */
  static final long STORED_LIMIT = 0xFFFFF;
  static final String AGENT = "org.xzip.android.archiver";

  private final ArchiveParams params;
  final Object scheme;
  /**
   * Taken once, so every volume gets the same time.
   */
  private final long time = System.currentTimeMillis();
  /**
   * Derived once from the password; each volume gets its own ChunkTransform built from these and
   * its volume number.
   */
  private byte[] salt, key;
  private int iterations;

  /** Written to volume 1 on close; the reader's bound on catalog records. */
  public Long entryCount;
  /** Earlier volumes not finished yet. */
  public final List<ArchiveFileWriter> volumes = new ArrayList<ArchiveFileWriter>();
  public ArchiveFileWriter current;
  /**
   * Starts at 0 and is incremented before a volume opens, so the first volume is 1.
   */
  private long volumeIndex;
  private SizePlaceholder countPlaceholder;
  /** Volumes with chunks that may still be unfilled. */
  private final Set<ArchiveFileWriter> holding = new HashSet<ArchiveFileWriter>();
  public BlockPosition markedPosition;
  public final Marker marker = new Marker();
  public long space;

  private boolean compressed, closed;
  private SegmentHeader segment;
  private long segmentLength;
  /**
   * Null between blocks; continued segments keep it, so innerOffset counts across volume
   * boundaries.
   */
  private BlockPosition blockStart;
  private long blockBytes;

  public BlockSink(ArchiveParams params, Object scheme) {
    this.params = params;
    this.scheme = scheme;
    EncryptionSpec encryption = params.getEncryption();
    if (encryption != null) {
      salt = ChunkTransform.newSalt();
      iterations = encryption.getIterations();
      key = ChunkTransform.deriveKey(encryption.getPassword(), salt, iterations);
    }
  }

  /** Sets the catalog position in the trailer of the current volume; null clears it. */
  public final class Marker {
    private ArchiveFileWriter volume;

    /**
     * current must already be set, so a volume must exist before marking. Clearing touches only
     * the volume last marked, even after writing has moved on to another volume.
     */
    public void mark(BlockPosition position) throws IOException {
      if (position == null) {
        if (volume != null) volume.setCatalog(null);
        volume = null;
      } else {
        volume = current;
        volume.setCatalog(position);
      }
    }
  }

  @Override public BlockPosition position() throws IOException {
    // Stored blocks are only cut here, never in the middle of a write. Example: with 0xFFFFF bytes
    // already in a stored block, this call ends it and returns innerOffset 0 in a new block;
    // compressed blocks are never ended here.
    if (!compressed && segment != null && blockBytes >= STORED_LIMIT) endBlock();
    if (segment == null) openSegment(false);
    return new BlockPosition(blockStart.volumeIndex, blockStart.blockOffset, blockBytes);
  }

  public void setCompressed(boolean compressed) throws IOException {
    // Ending first keeps one kind per block, since endBlock stamps the header with the kind in
    // force.
    endBlock();
    this.compressed = compressed;
  }

  /** Finishes earlier volumes whose reserved chunks are all filled in. */
  public void finishPending() throws IOException {
    for (Iterator<ArchiveFileWriter> it = volumes.iterator(); it.hasNext();) {
      ArchiveFileWriter volume = it.next();
      // Volumes holding writeChunk data or the count placeholder stay in the list until close.
      if (!holding.contains(volume)) {
        it.remove();
        volume.finish(false);
      }
    }
  }

  public long availableSpace() throws IOException {
    // Opens volume 1 on first use so there is always a volume to ask.
    if (current == null) nextVolume();
    return current.remaining();
  }

  public void endBlock() {
    if (segment != null) {
      // The block's last segment, so the continuation bit is not set.
      segment.assign(compressed ? COMPRESSED : STORED, segmentLength);
      segment = null;
      blockStart = null;
    }
  }

  @Override public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override public void write(byte[] bytes, int offset, int length) throws IOException {
    while (length > 0) {
      if (segment == null) openSegment(false);
      long room = current.remaining();
      // A full volume ends this segment and opens a continued one in the next volume; the loop
      // then retries the same bytes.
      if (room <= 0) {
        continueInNextVolume();
        continue;
      }
      // Never more than the volume holds, so one write can span several volumes.
      int n = (int) Math.min(length, room);
      current.writeDirect(new DataChunk(bytes, offset, n));
      segmentLength += n;
      blockBytes += n;
      offset += n;
      length -= n;
    }
  }

  /** Only in stored blocks; the chunk is kept whole in one volume. */
  @Override public void writeChunk(Chunk chunk) throws IOException {
    DataChunk data = (DataChunk) chunk;
    if (segment == null) openSegment(false);
    // The chunk is never split: if it does not fit, the segment ends here and goes on in a new
    // volume, and a fresh volume that still cannot hold it fails.
    if (current.remaining() < data.size) continueInNextVolume();
    if (current.remaining() < data.size) throw new IOException("Volume size too small");
    current.addChunk(data);
    holding.add(current);
    segmentLength += data.size;
    blockBytes += data.size;
  }

  @Override public void close() throws IOException {
    if (closed) return;
    closed = true;
    endBlock();
    // An empty archive still gets volume 1 with its count placeholder.
    if (current == null) nextVolume();
    // With entryCount null the placeholder is left as it was.
    if (entryCount != null) countPlaceholder.assign(entryCount);
    for (ArchiveFileWriter volume : volumes) volume.finish(false);
    volumes.clear();
    // Only the current volume is finished with true.
    current.finish(true);
  }

  private void openSegment(boolean continued) throws IOException {
    if (current == null) nextVolume();
    // A segment needs room for its header plus at least one data byte; a fresh volume that cannot
    // give that means the volume size is too small.
    if (current.remaining() <= SEGMENT_HEADER) {
      nextVolume();
      if (current.remaining() <= SEGMENT_HEADER) throw new IOException("Volume size too small");
    }
    // Continued segments keep the block's start and byte count.
    if (!continued) {
      blockStart = new BlockPosition(volumeIndex, current.position, 0L);
      blockBytes = 0;
    }
    segment = new SegmentHeader();
    segmentLength = 0;
    current.addChunk(segment);
  }

  private void continueInNextVolume() throws IOException {
    // A stored block that runs on gets kind 0x81, a compressed one 0x82.
    segment.assign((compressed ? COMPRESSED : STORED) | CONTINUED, segmentLength);
    segment = null;
    nextVolume();
    openSegment(true);
  }

  private void nextVolume() throws IOException {
    if (current != null) {
      // Moved to the pending list and finished at once by finishPending unless it is held.
      volumes.add(current);
      current = null;
      finishPending();
    }
    volumeIndex++;
    // The counter includes the volume number, so the same offset in two volumes gets different key
    // stream.
    ChunkTransform transform = key == null ? null : ChunkTransform.forVolume(salt, iterations, key, volumeIndex);
    current = new ArchiveFileWriter("B1", volumeIndex, time, AGENT, params.getMaxSize(), params.openOutput(volumeIndex), null, transform);
    if (volumeIndex == 1) {
      // The placeholder is held so volume 1 stays open until close fills it.
      countPlaceholder = new SizePlaceholder(LongCodec.DEFAULT);
      current.addChunk(countPlaceholder);
      holding.add(current);
    }
  }

  /** Kind and length of a segment. */
  private static final class SegmentHeader extends DataChunk {
    SegmentHeader() {
      super(new byte[SEGMENT_HEADER], 0, SEGMENT_HEADER);
    }

    void assign(int kind, long length) {
      data[0] = (byte) kind;
      // Big-endian into bytes 1 to 8: a length of 0x0102 gives data[7] = 0x01, data[8] = 0x02 and
      // zeros before them.
      for (int i = 0; i < 8; i++) data[8 - i] = (byte) (length >>> (8 * i));
    }
  }
}
