/*
 * Holds the settings for extracting several archives in one job and passes true to the base
 * constructor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MultiExtractTask extends ArchiveTaskBase {

  public String archivePath;
  public boolean overwrite;
  public int level;
  public boolean deleteAfter;
  /** The archive that failed last. */
  public String failedFile;
  /**
   * The list is final and starts empty, so callers fill it in place.
   */
  public final List<String> files = new ArrayList<>();

  public MultiExtractTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
