/*
 * Writes a file entry's content by reading it back from the archive's record stream. It seeks to
 * the entry's offset and checks for the end record type 2 and a header with the same id. It then
 * copies each length-prefixed piece to the output until a length of 0 or the end of input. The
 * copied total must equal the size given at construction.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

/**
 * Content of a file entry: at its offset, the end record (type 2 and header), then pieces of
 * length and bytes up to a length 0.
 */
final class PendingFile implements OutputWriter {
  final Long id;
  final BlockPosition offset;
  final RecordReader reader;
  final EntryWriter writer;
  final long size;

  PendingFile(Long id, BlockPosition offset, RecordReader reader, EntryWriter writer, long size) {
    this.id = id;
    this.offset = offset;
    this.reader = reader;
    this.writer = writer;
    this.size = size;
  }

  @Override public void writeTo(OutputStream out) throws IOException {
    reader.seek(offset);
    if (EntryHeader.required(LongCodec.read(reader)) != 2) throw new IOException("Invalid entry data");
    EntryHeader header = EntryHeader.read(reader);
    if (header.id != id) throw new IOException("Invalid entry data");
    long total = 0;
    Long length;
    while ((length = LongCodec.read(reader)) != null && length != 0) {
      long copied = ByteStreams.copy(ByteStreams.limit(reader, length), out);
      // ByteStreams.limit caps each copy at the piece length, so fewer bytes copied means the
      // stream ended inside the piece.
      if (copied != length) throw new IOException("Truncated entry data");
      total += length;
    }
    Preconditions.checkState(total == size, "Content size does not match");
  }
}
