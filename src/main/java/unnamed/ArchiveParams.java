/*
 * Tells the writer what to pack and how: the source entries, the volume size, compression,
 * encryption, worker threads, and where each volume goes.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/** Settings of one B1 archive being written. */
public abstract class ArchiveParams {
  /**
   * Supplies the entry tree that the writer walks.
   */
  public abstract EntryRoot getSource();

  /** Volume size in bytes; Long.MAX_VALUE for one volume. */
  public abstract long getMaxSize();

  /** Null stores everything. */
  public abstract CompressionFilter getCompressionFilter();

  /** Null writes without encryption. */
  public abstract EncryptionSpec getEncryption();

  public abstract ExecutorService getExecutor();

  /** Opens volume i (1-based). */
  public abstract SeekableOutput openOutput(long i) throws IOException;
}
