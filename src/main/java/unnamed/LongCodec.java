/*
 * write picks the smallest width for the value, and encode fills a given width, so a caller can
 * reserve a wider field and overwrite it later. read accepts any width up to 8 value bytes. For
 * example, 300 needs two bytes, so write emits 2, 1, 44.
 */
package unnamed;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.base.Throwables;

/**
 * The number encoding of the B1 format. A first byte n (0..8) is followed by n big-endian bytes
 * of the value; 0x80 | n is null followed by n padding bytes. Any value may be written wider than
 * it needs, so placeholders of a fixed width can be filled in later.
 */
public final class LongCodec {
  public static final LongCodec DEFAULT = new LongCodec();
  /** Encoded size of any long. */
  static final int MAX_SIZE = 9;
  private static final int NULL = 0x80;

  private LongCodec() {
  }

  public static int encodedSize(long value) {
    int n = 0;
    while (n < 8 && (value >>> (8 * n)) != 0) n++;
    return 1 + n;
  }

  public static void write(Long value, OutputStream out) throws IOException {
    int size = value == null ? 1 : encodedSize(value);
    byte[] bytes = new byte[size];
    DEFAULT.encode(value, bytes, 0, size);
    out.write(bytes);
  }

  public static void write(long value, OutputStream out) throws IOException {
    write(Long.valueOf(value), out);
  }

  /** Writes value into width bytes at offset. */
  void encode(Long value, byte[] bytes, int offset, int width) {
    int n = width - 1;
    if (value == null) {
      // A null still fills all width bytes: the flagged first byte, then zeros.
      bytes[offset] = (byte) (NULL | n);
      for (int i = 1; i <= n; i++) bytes[offset + i] = 0;
      return;
    }
    if (n > 8 || encodedSize(value) > width) {
      throw new IllegalArgumentException("Value " + value + " does not fit in " + width + " bytes");
    }
    bytes[offset] = (byte) n;
    // Bytes are written backward from the end, so a wider width leaves leading zeros: 300 in width
    // 5 gives 4, 0, 0, 1, 44.
    for (int i = 0; i < n; i++) bytes[offset + width - 1 - i] = (byte) (value >>> (8 * i));
  }

  /** Null at the end of the stream or for a null value. */
  public static Long read(InputStream in) throws IOException {
    int first = in.read();
    if (first < 0) return null;
    int n = first & ~NULL;
    // Bits 4 to 6 of the first byte must be clear and n at most 8; the high bit alone marks null.
    if (n > 8 || (first & 0x70) != 0) throw new IOException("Invalid number");
    long value = 0;
    for (int i = 0; i < n; i++) {
      int b = in.read();
      if (b < 0) throw new EOFException();
      value = value << 8 | b;
    }
    return (first & NULL) != 0 ? null : Long.valueOf(value);
  }

  /**
   * Closes all, then throws the given error or else the first failure of a close.
   */
  public static void closeAll(Throwable error, Closeable... closeables) throws IOException {
    for (Closeable closeable : closeables) {
      try {
        closeable.close();
      } catch (Throwable e) {
        // The first failure becomes the one thrown and later ones are attached as suppressed, so
        // every closeable still gets closed.
        if (error == null) error = e;
        else error.addSuppressed(e);
      }
    }
    if (error != null) {
      // IOException, RuntimeException and Error are rethrown unchanged; any other throwable is
      // wrapped in a RuntimeException.
      Throwables.propagateIfPossible(error, IOException.class);
      throw new RuntimeException(error);
    }
  }
}
