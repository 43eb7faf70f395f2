/*
 * Holds one path for a listing job and routes itself to visit(ListTask).
 */
package unnamed;

public final class ListTask extends ArchiveTaskBase {

  public String path;

  public ListTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
