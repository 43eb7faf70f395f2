/*
 * Describes a copy between two indexed endpoints, and is the only Net task here that passes true
 * as mediaSync.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class NetCopyTask extends NetTask {

  public int fromIndex;
  public int toIndex;
  public String source;
  public String target;
  /**
   * The list is final, so callers add names rather than swapping the list.
   */
  public final List<String> files = new ArrayList<>();

  public NetCopyTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
