/*
 * The three identifiers start empty, not null, until set.
 */
package unnamed;

public final class NetGetOpenTask extends NetTask {

  public String fileId = "";
  public String fileName = "";
  public String parentId = "";

  public NetGetOpenTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
