/*
 * Writes the fixed parts of each volume for ArchiveReader to parse: a variable-length header at
 * the start and a fixed-size trailer at the end. Numbers in the trailer are plain 8-byte
 * big-endian values, so the reader can locate them by offset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Volume header and trailer. Header: "b1:", format version, then numbers in the LongCodec
 * encoding: name, volume number, time, agent, and the encryption (null, or iterations, salt and
 * password check). The data follows; volume 1 starts it with the entry count. Trailer, at the
 * end of the volume after zero padding: a flag byte (1 last volume, 2 catalog position given),
 * the catalog position as three 8-byte numbers and "b1.".
 */
final class ArchiveHeaders {
  static final byte[] MAGIC = {'b', '1', ':'};
  static final byte[] TRAILER_MAGIC = {'b', '1', '.'};
  static final int VERSION = 1;
  /**
   * 28 bytes: one flag byte, three 8-byte catalog numbers, and the 3-byte magic.
   */
  static final int TRAILER_SIZE = 1 + 3 * 8 + 3;

  private ArchiveHeaders() {
  }

  /**
   * Every byte string is written as its length followed by its bytes, so the reader can skip
   * fields it does not use.
   */
  static byte[] header(String name, long volume, Long time, String agent, ChunkTransform filter) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(MAGIC);
    out.write(VERSION);
    writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
    LongCodec.write(volume, out);
    LongCodec.write(time, out);
    writeBytes(out, agent.getBytes(StandardCharsets.UTF_8));
    if (filter == null) {
      // A null in the iterations slot tells the reader there is no salt and no check to follow.
      LongCodec.write((Long) null, out);
    } else {
      LongCodec.write(filter.iterations, out);
      writeBytes(out, filter.salt);
      writeBytes(out, filter.check);
    }
    return out.toByteArray();
  }

  /** Fill is the trailer size wanted, so the volume ends at its limit; at least TRAILER_SIZE. */
  static byte[] trailer(boolean last, BlockPosition catalog, long fill, ChunkTransform filter) {
    // Any extra space goes in front as zero padding: with fill 100, the array is 100 bytes, p is
    // 72, the flag is at 72 and the magic at 97 to 99.
    byte[] bytes = new byte[(int) Math.max(fill, TRAILER_SIZE)];
    int p = bytes.length - TRAILER_SIZE;
    // Bit 1 marks the last volume and bit 2 marks that a catalog position follows; with neither
    // set, the 24 position bytes stay zero.
    bytes[p] = (byte) ((last ? 1 : 0) | (catalog != null ? 2 : 0));
    if (catalog != null) {
      putLong(bytes, p + 1, catalog.volumeIndex);
      putLong(bytes, p + 9, catalog.blockOffset);
      putLong(bytes, p + 17, catalog.innerOffset);
    }
    System.arraycopy(TRAILER_MAGIC, 0, bytes, p + 25, 3);
    return bytes;
  }

  private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) throws IOException {
    LongCodec.write(bytes.length, out);
    out.write(bytes);
  }

  private static void putLong(byte[] bytes, int offset, long value) {
    // Big-endian: 0x0102 puts 0x01 at offset+6 and 0x02 at offset+7.
    for (int i = 0; i < 8; i++) bytes[offset + 7 - i] = (byte) (value >>> (8 * i));
  }

  static long getLong(byte[] bytes, int offset) {
    long value = 0;
    // The mask keeps a negative byte from sign-extending over the bits that are already in place.
    for (int i = 0; i < 8; i++) value = value << 8 | (bytes[offset + i] & 0xff);
    return value;
  }
}
