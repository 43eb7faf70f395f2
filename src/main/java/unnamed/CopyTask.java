/*
 * A copy job carrying a destination and the source paths, dispatched through its visitor's
 * CopyTask case.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CopyTask extends ArchiveTaskBase {
  public String destination;
  public final List<String> files = new ArrayList<>();

  public CopyTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
