/*
 * Adds no fields and routes itself to visit(NetListTask).
 */
package unnamed;

public final class NetListTask extends NetTask {

  public NetListTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
