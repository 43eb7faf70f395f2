/*
 * Renames oldName to newName inside path; all three start null.
 */
package unnamed;

public final class NetRenameTask extends NetTask {

  public String path;
  public String oldName;
  public String newName;

  public NetRenameTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
