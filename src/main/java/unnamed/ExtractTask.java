/*
 * Describes one extraction job: which archive, the destination, and which entries under prefix to
 * extract. accept routes the task to the visitor's ExtractTask overload.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ExtractTask extends ArchiveTaskBase {
  public String archivePath;
  public String destination;
  /** Folder inside the archive that includes are relative to; "" for the root. */
  public String prefix = "";
  /** Names under prefix to extract; empty for all. */
  public final List<String> includes = new ArrayList<>();
  /** When set, the paths of the extracted files are collected in excludes to be opened. */
  public boolean filtered;
  public final List<String> excludes = new ArrayList<>();

  public ExtractTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
