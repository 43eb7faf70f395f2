/*
 * Describes the archive to write: its path and its split size class.
 */
package unnamed;

/** Path of the archive to write and whether it is split (size class 1) or not (0). */
public abstract class SourceInfo {
  public abstract String getPath();

  public abstract long getSizeClass();
}
