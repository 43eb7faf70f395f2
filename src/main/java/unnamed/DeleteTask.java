/*
 * A delete job holding the listed paths, dispatched through its visitor's DeleteTask case.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class DeleteTask extends ArchiveTaskBase {
  public final List<String> files = new ArrayList<>();

  public DeleteTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
