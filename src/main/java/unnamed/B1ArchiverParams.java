/*
 * Adapts the arguments of one archive call to ArchiveParams. Each getter builds its result on the
 * spot, from the stored password, volume size and namer, and every volume goes to its own file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings for one archive run, built from the arguments of B1Archiver.archive.
 */
final class B1ArchiverParams extends ArchiveParams {
  /**
   * Passed to each TempFileOutput and to the thread factory.
   */
  final B1Archiver archiver;

  final EntryRoot root;

  final long maxSize;

  final String password;

  final ProgressReporter reporter;

  /**
   * Maps a volume index to its file path.
   */
  final OutputNamer namer;

  B1ArchiverParams(B1Archiver archiver, EntryRoot root, long maxSize, String password, ProgressReporter reporter, OutputNamer namer) {
    this.archiver = archiver;
    this.root = root;
    this.maxSize = maxSize;
    this.password = password;
    this.reporter = reporter;
    this.namer = namer;
  }

  @Override public final EntryRoot getSource() {
    return root;
  }

  @Override public final long getMaxSize() {
    return maxSize;
  }

  @Override public final CompressionFilter getCompressionFilter() {
    // A new filter is returned on every call.
    return new SizeLimitFilter(this, "smart");
  }

  @Override public final EncryptionSpec getEncryption() {
    // No password means no encryption spec at all.
    return password == null ? null : new PasswordSpec(this, "AES");
  }

  @Override public final ExecutorService getExecutor() {
    // Each call creates a new pool, and every thread it starts is registered for interruption.
    return Executors.newCachedThreadPool(new CompressorThreadFactory(this));
  }

  /**
   * Each volume index gets its own file name from the namer. The file is written through a part
   * file.
   */
  @Override public final SeekableOutput openOutput(long i) throws IOException {
    return new TempFileOutput(archiver, new File(namer.nameFor(i)));
  }
}
