package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.google.common.base.Preconditions;
import com.google.common.io.CountingOutputStream;

/**
 * Writes file headers and content
 */
final class FileArchiveEntry extends ArchiveEntry implements EntryWriter {
  private OutputWriter content;
  private Long size;
  private SizePlaceholder sizeTracker;

  public FileArchiveEntry(long id, ArchiveOutput archive, DirectoryArchiveEntry dir,
                          EntryMeta meta, Long size) throws IOException {
    super(id, archive, dir, meta);
    this.size = size;
  }

  @Override
  public void writeEntry(OutputWriter source) {
    content = source;
  }

  @Override
  public void finish() throws IOException {
    // updateMetadata runs before end() so the placeholder precedes this entry's end record.
    if (!closed) {
      archive.updateMetadata();
      end();
    }
  }

  /**
   * Writes entry header and then the known size.
   * Otherwise a size tracker is installed and assigned
   * with the actual size when the content is written.
   */
  @Override
  public void begin() throws IOException {
    // Record type 1. An unknown size gets a placeholder, filled in once the content has been
    // counted.
    startEntry(1);
    if (size != null) {
      writeBoxed(size);
    } else {
      sizeTracker = new SizePlaceholder(LongCodec.DEFAULT);
      stream.writeChunk(sizeTracker);
    }
  }

  /**
   * Writes delayed entry content.
   */
  @Override
  public void end() throws IOException {
    // Record type 2. Content is written only the first time the entry closes.
    if (closeEntry(2)) {
      if (size != null) writeSize();
      else writeContent();
    }
  }

  /**
   * Chooses a compressed block unless the codec rejects the size
   * or the file extension is listed as incompressible.
   */
  @Override
  protected void finalizeEntry() throws IOException {
    if (stream.codecInfo != null) {
      CodecInfo codec = stream.codecInfo;
      boolean compress = true;
      // A size the filter rejects is stored. Otherwise only the text after the last dot is
      // checked, lowercased, so "a.tar.GZ" checks "gz" and a name without a dot is compressed.
      if (codec.filter.accepts(size)) {
        if (codec.skipIncompressible) {
          String name = info.getName();
          int dot = name.lastIndexOf('.');
          if (dot >= 0) {
            if (IncompressibleFiles.instance == null) {
              IncompressibleFiles.instance = new IncompressibleFiles(IncompressibleFiles.defaultExtensions());
            }
            IncompressibleFiles files = IncompressibleFiles.instance;
            String extension = name.substring(dot + 1);
            if (files.extensions.contains(extension.toLowerCase())) {
              compress = false;
            }
          }
        }
      } else {
        compress = false;
      }
      stream.beginBlock(compress);
    }
  }

  /**
   * Writes known size and then file content
   */
  private void writeSize() throws IOException {
    // Written as size, content, then a zero. The counted bytes must match the declared size.
    LongCodec.write(size, stream);
    long total = writeContentTo(stream);
    Preconditions.checkState(total == size, "Content size does not match");
    LongCodec.write(0L, stream);
  }

  /**
   * Writes file content and then assigns the size placeholder
   * with the counted size.
   */
  private void writeContent() throws IOException {
    ArchiveOutputStream out = new ArchiveOutputStream(stream);
    // The size is what actually passed through the stream. The placeholder is filled only after
    // out is closed.
    size = writeContentTo(out);
    out.close();
    // assign size placeholder with the real value
    if (sizeTracker != null) sizeTracker.assign(size);
  }

  /**
   * Copies file content into the stream wrapped with counting stream.
   */
  private long writeContentTo(OutputStream out) throws IOException {
    CountingOutputStream counter = new CountingOutputStream(out);
    Preconditions.checkNotNull(content, "No file content").writeTo(counter);
    return counter.getCount();
  }
}
