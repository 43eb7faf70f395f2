/*
 * Supplies the archive reader with its extraction settings: the directory visitor that receives
 * entries, volume files resolved by number through the name iterator inside one folder, the volume
 * count, the password and an executor. FileTreeWriter builds one per extraction. The
 * missing-volume path it reports comes from state that FolderChecker leaves on that
 * FileTreeWriter.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ArchiveContext extends ExtractParams {
  final FileTreeWriter outer;

  final DirectoryVisitor visitor;

  final NameIterator names;

  final File folder;

  final int volumeCount;

  final ArchiveListing listing;

  final String password;

  ArchiveContext(FileTreeWriter outer, DirectoryVisitor visitor, NameIterator names, File folder, int volumeCount, ArchiveListing listing, String password) {
    this.outer = outer;
    this.visitor = visitor;
    this.names = names;
    this.folder = folder;
    this.volumeCount = volumeCount;
    this.listing = listing;
    this.password = password;
  }

  @Override public final DirectoryVisitor getVisitor() {
    return visitor;
  }

  @Override public final VolumeFileSource getVolume(long number) {
    String name = names.getName(number);
    // A null name means the iterator has no file for this volume number; the exception carries the
    // first missing path FolderChecker recorded, or null if none was recorded.
    if (name == null) throw new VolumeNotFoundException(outer.missingVolume == null ? null : outer.missingVolume.getPath());
    return new VolumeFileSource(outer, new File(folder, name), volumeCount, number);
  }

  @Override public final long getVolumeCount() { return volumeCount; }

  /**
   * Asking for the password marks the listing encrypted as a side effect.
   */
  @Override public final char[] getPassword() {
    if (listing != null) listing.encrypted = true;
    return password == null ? null : password.toCharArray();
  }

  @Override public final ExecutorService getExecutor() {
    // Each call creates a new single-thread executor, so callers get a separate one per request.
    return Executors.newSingleThreadExecutor();
  }
}
