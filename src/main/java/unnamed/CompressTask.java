/*
 * A compress job that its visitor dispatches to the CompressTask case; it carries the format,
 * target path, password flag, volume size and the source paths.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CompressTask extends ArchiveTaskBase {
  /** "B1" or "ZIP". */
  public String format;
  /** The archive file to write. */
  public String archivePath;
  /** When set, the job message holds the password. */
  public boolean usePassword;
  /** Volume size in bytes of split archives; Long.MAX_VALUE for one file. */
  public long level;
  public final List<String> files = new ArrayList<>();

  public CompressTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
