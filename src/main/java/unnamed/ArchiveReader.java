/*
 * Parses B1 volumes and serves the data of their blocks. volume() reads a volume's header, its
 * entry count if it is volume 1, and its trailer only once, then caches the result; key
 * derivation, openBlock and SegmentStream all go through it. read followed by findCatalog takes
 * the catalog position from the trailer. openBlock returns a stream of the block's segments,
 * decrypted by volume offset and chained across volumes, and unpacks it with LZMA when the block
 * is compressed.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.tukaani.xz.LZMAInputStream;

import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;

/**
 * Reads B1 volumes as BlockSink writes them: header, entry count (volume 1), blocks of
 * segments, trailer with the catalog position.
 */
public final class ArchiveReader implements Closeable {
  final ExtractParams params;
  /** What volume 1 holds for the whole archive. */
  final Index index = new Index();
  Long entryCount;
  /** Where the catalog starts, once found. */
  BlockPosition cursor;
  /**
   * Cache keyed by volume number, so a header is parsed once however many blocks are read from
   * that volume.
   */
  private final Map<Long, Volume> volumes = new HashMap<Long, Volume>();
  private Volume last;
  /**
   * The last salt and the key derived from it, so volumes that share a salt derive the key only
   * once.
   */
  private byte[] salt, key;

  public ArchiveReader(ExtractParams params) {
    this.params = params;
  }

  static final class Index {
    Long entryCount;
  }

  static final class Volume {
    long dataStart;
    ChunkTransform transform;
    BlockPosition catalog;
  }

  public void read(long number) throws IOException {
    last = volume(number);
  }

  /** True when the volume read last holds the catalog position; it becomes the cursor. */
  public boolean findCatalog() {
    // Returns false when no volume has been read yet or when the trailer's flag bit 2 was clear.
    if (last == null || last.catalog == null) return false;
    cursor = last.catalog;
    return true;
  }

  @Override public void close() {
    volumes.clear();
  }

  private Volume volume(long number) throws IOException {
    Volume volume = volumes.get(number);
    if (volume != null) return volume;
    volume = new Volume();
    VolumeSource source = params.getVolume(number);
    long length = source.getLength();
    CountingInputStream in = new CountingInputStream(source.openStream());
    try {
      byte[] magic = new byte[ArchiveHeaders.MAGIC.length];
      ByteStreams.readFully(in, magic);
      if (!Arrays.equals(magic, ArchiveHeaders.MAGIC)) throw new IOException("Not a B1 archive: " + source.getName());
      int version = in.read();
      if (version != ArchiveHeaders.VERSION) throw new IOException("Unsupported B1 version " + version);
      // The name, the time and the agent are read only to get past them.
      readBytes(in);
      Long volumeNumber = LongCodec.read(in);
      // A volume passed in the wrong place is rejected, so volume 3 cannot be read as volume 2.
      if (volumeNumber == null || volumeNumber != number) throw new IOException("Not volume " + number + ": " + source.getName());
      LongCodec.read(in);
      new String(readBytes(in), StandardCharsets.UTF_8);
      Long iterations = LongCodec.read(in);
      if (iterations != null) {
        byte[] volumeSalt = readBytes(in);
        byte[] check = readBytes(in);
        volume.transform = ChunkTransform.forVolume(volumeSalt, iterations.intValue(), key(volumeSalt, iterations.intValue()), number);
        // The stored check is compared in constant time against the one from the derived key; a
        // mismatch means a wrong password.
        if (!MessageDigest.isEqual(check, volume.transform.check)) throw new PasswordException("Wrong password");
      }
      // Counts bytes from the start of the volume, which is the offset the transform expects.
      volume.dataStart = in.getCount();
      if (number == 1) {
        // The entry count fills a fixed slot of MAX_SIZE bytes, which is decrypted as a whole at
        // its volume offset and then decoded; the data starts after the slot.
        byte[] countBytes = new byte[LongCodec.MAX_SIZE];
        ByteStreams.readFully(in, countBytes);
        if (volume.transform != null) volume.transform.apply(countBytes, 0, countBytes.length, volume.dataStart);
        index.entryCount = LongCodec.read(new ByteArrayInputStream(countBytes));
        volume.dataStart += countBytes.length;
      }
      // Skips the data so that the last TRAILER_SIZE bytes are read; this assumes getLength gives
      // the exact volume size.
      ByteStreams.skipFully(in, length - ArchiveHeaders.TRAILER_SIZE - in.getCount());
      byte[] trailer = new byte[ArchiveHeaders.TRAILER_SIZE];
      ByteStreams.readFully(in, trailer);
      // A missing magic at bytes 25 to 27 means the volume was cut short or its end was not
      // written.
      if (!Arrays.equals(Arrays.copyOfRange(trailer, 25, 28), ArchiveHeaders.TRAILER_MAGIC)) throw new IOException("Truncated volume: " + source.getName());
      if ((trailer[0] & 2) != 0) {
        volume.catalog = new BlockPosition(ArchiveHeaders.getLong(trailer, 1), ArchiveHeaders.getLong(trailer, 9), ArchiveHeaders.getLong(trailer, 17));
      }
    } finally {
      in.close();
    }
    volumes.put(number, volume);
    return volume;
  }

  /** The key is derived once per salt; a missing password is asked for only when needed. */
  private byte[] key(byte[] volumeSalt, int iterations) {
    // The password is asked for only when no key exists yet or the salt differs, so an unencrypted
    // archive never asks.
    if (key == null || !Arrays.equals(salt, volumeSalt)) {
      char[] password = params.getPassword();
      if (password == null) throw new PasswordException("No password");
      key = ChunkTransform.deriveKey(password, volumeSalt, iterations);
      salt = volumeSalt;
    }
    return key;
  }

  private static byte[] readBytes(InputStream in) throws IOException {
    Long length = LongCodec.read(in);
    // A length over 65536 is rejected before any array is allocated, so a damaged header cannot
    // ask for a huge buffer.
    if (length == null || length < 0 || length > 65536) throw new IOException("Invalid header");
    byte[] bytes = new byte[length.intValue()];
    ByteStreams.readFully(in, bytes);
    return bytes;
  }

  /** The uncompressed data of the block at that volume offset. */
  InputStream openBlock(long number, long offset) throws IOException {
    SegmentStream segments = new SegmentStream(number, offset);
    // A stored block is returned as the segment stream itself; any kind other than stored or
    // compressed is closed and rejected.
    if (segments.kind == BlockSink.STORED) return segments;
    if (segments.kind != BlockSink.COMPRESSED) {
      segments.close();
      throw new IOException("Invalid block");
    }
    InputStream in = new BufferedInputStream(segments, 65536);
    try {
      byte[] header = new byte[5];
      ByteStreams.readFully(in, header);
      int dictionarySize = 0;
      // The four bytes after the properties byte are a little-endian dictionary size: 00 00 10 00
      // gives 1048576.
      for (int i = 0; i < 4; i++) dictionarySize |= (header[1 + i] & 0xff) << (8 * i);
      // A size of -1 lets the LZMA decoder read until its end marker.
      return new LZMAInputStream(in, -1, header[0], dictionarySize);
    } catch (IOException e) {
      in.close();
      throw e;
    }
  }

  /** The segments of one block, across volumes, decrypted. */
  private final class SegmentStream extends InputStream {
    private long number;
    private InputStream in;
    private long position;
    private int segmentKind;
    final int kind;
    private boolean continued;
    private long remaining;

    /**
     * kind holds the first segment's type; each later segment of the block must match it.
     */
    SegmentStream(long number, long offset) throws IOException {
      open(number, offset);
      kind = segmentKind;
    }

    private void open(long volumeNumber, long offset) throws IOException {
      Volume volume = volume(volumeNumber);
      number = volumeNumber;
      in = params.getVolume(volumeNumber).openStream();
      try {
        ByteStreams.skipFully(in, offset);
        // position follows the volume offset of every byte read, because decryption depends on it.
        position = offset;
        byte[] header = new byte[BlockSink.SEGMENT_HEADER];
        ByteStreams.readFully(in, header);
        decrypt(volume, header, 0, header.length);
        int flags = header[0] & 0xff;
        continued = (flags & BlockSink.CONTINUED) != 0;
        segmentKind = flags & ~BlockSink.CONTINUED;
        // The flag byte carries the kind and the CONTINUED bit, and an 8-byte length follows it.
        remaining = ArchiveHeaders.getLong(header, 1);
      } catch (IOException e) {
        in.close();
        throw e;
      }
    }

    private void decrypt(Volume volume, byte[] bytes, int offset, int length) {
      if (volume.transform != null) volume.transform.apply(bytes, offset, length, position);
      position += length;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] bytes, int offset, int length) throws IOException {
      if (length == 0) return 0;
      // An empty segment with CONTINUED set goes on at the data start of the next volume; a loop
      // handles empty segments in a row.
      while (remaining == 0) {
        if (!continued) return -1;
        in.close();
        open(number + 1, volume(number + 1).dataStart);
        if (segmentKind != kind) throw new IOException("Invalid block continuation");
      }
      // The read is capped at the bytes left, so it never runs into the next segment's header.
      int n = in.read(bytes, offset, (int) Math.min(length, remaining));
      // The volume ended before the length in the segment header was reached.
      if (n < 0) throw new EOFException();
      decrypt(volume(number), bytes, offset, n);
      remaining -= n;
      return n;
    }

    @Override public void close() throws IOException {
      in.close();
    }
  }
}
