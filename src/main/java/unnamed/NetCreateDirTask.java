/*
 * Names a directory to create under parent; both fields start null.
 */
package unnamed;

public final class NetCreateDirTask extends NetTask {

  public String parent;
  public String name;

  public NetCreateDirTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
