package unnamed;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ArchiveContext extends ExtractParams {
  final FileTreeWriter outer;

  final DirectoryVisitor visitor;

  final NameIterator names;

  final File folder;

  final int blockSize;

  final ArchiveListing listing;

  final String password;

  ArchiveContext(FileTreeWriter outer, DirectoryVisitor visitor, NameIterator names, File folder, int blockSize, ArchiveListing listing, String password) {
    this.outer = outer;
    this.visitor = visitor;
    this.names = names;
    this.folder = folder;
    this.blockSize = blockSize;
    this.listing = listing;
    this.password = password;
  }

  @Override public final DirectoryVisitor getVisitor() {
    return visitor;
  }

  /**
   * A null name means no volume file could be found. The first missing path is reported, or null
   * if none was recorded.
   */
  @Override public final EntrySource getEntry(long pos) {
    String name = names.getName(pos);
    if (name == null) throw new VolumeNotFoundException(outer.targetFile == null ? null : outer.targetFile.getPath());
    return new EntrySource(outer, new File(folder, name), blockSize, pos);
  }

  @Override public final long getBlockSize() { return blockSize; }

  /**
   * Asking for the password marks the listing encrypted as a side effect.
   */
  @Override public final char[] getPassword() {
    if (listing != null) listing.encrypted = true;
    return password == null ? null : password.toCharArray();
  }

  @Override public final ExecutorService getExecutor() {
    // A new single-thread executor is returned on every call.
    return Executors.newSingleThreadExecutor();
  }
}
