/*
 * Carries a target and file paths, and passes true to the base constructor, unlike ListTask.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MoveTask extends ArchiveTaskBase {

  public String target;
  /**
   * The list is final, so callers add entries rather than replacing it.
   */
  public final List<String> files = new ArrayList<>();

  public MoveTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
