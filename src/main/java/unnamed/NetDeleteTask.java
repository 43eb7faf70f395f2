/*
 * Holds a path and the names to delete; it passes false as mediaSync.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class NetDeleteTask extends NetTask {

  public String path;
  /**
   * The list is final and empty at first, so callers add names to it.
   */
  public final List<String> names = new ArrayList<>();

  public NetDeleteTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
