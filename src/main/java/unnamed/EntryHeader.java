/*
 * Parses one catalog record header from a RecordReader through LongCodec. The id and the name
 * length must be present, or required throws, while the parent id and the time may stay null. The
 * tag loop runs until LongCodec returns null; every tag's value is read so the stream stays
 * aligned, but only tag 0 is kept.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.google.common.io.ByteStreams;

/**
 * Header of a B1 catalog record: id, parent id or null, name (UTF-8 length and bytes), then
 * tagged values up to a null; tag 0 is the modification time.
 */
final class EntryHeader {
  long id;
  Long parentId;
  String name;
  Long time;

  static EntryHeader read(RecordReader in) throws IOException {
    EntryHeader header = new EntryHeader();
    header.id = required(LongCodec.read(in));
    header.parentId = LongCodec.read(in);
    long length = required(LongCodec.read(in));
    // The length is checked before it sizes the array, so a corrupt value fails here and never
    // asks for a huge allocation.
    if (length > 65536) throw new IOException("Invalid entry name");
    byte[] name = new byte[(int) length];
    ByteStreams.readFully(in, name);
    header.name = new String(name, StandardCharsets.UTF_8);
    Long tag;
    while ((tag = LongCodec.read(in)) != null) {
      Long value = LongCodec.read(in);
      if (tag == 0) header.time = value;
    }
    return header;
  }

  static long required(Long value) throws IOException {
    if (value == null) throw new IOException("Invalid entry");
    return value;
  }
}
