/*
 * Abstract settings that a B1 archive reader takes from its caller. A subclass decides how volumes
 * are found, whether a password is given, and which executor runs the work.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

/** Settings of one B1 archive being read. */
public abstract class ExtractParams {
  public abstract DirectoryVisitor getVisitor();

  /** Volume i (1-based); throws VolumeNotFoundException when it is missing. */
  public abstract VolumeSource getVolume(long i);

  /** Number of volumes found. */
  public abstract long getVolumeCount();

  /** Null when no password was given. */
  public abstract char[] getPassword();

  public abstract ExecutorService getExecutor();
}
