/*
 * accessToken starts null, while accountName starts empty until a visitor fills it.
 */
package unnamed;

public final class NetGetAccountNameTask extends NetTask {

  public String accessToken;
  public String accountName = "";

  public NetGetAccountNameTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
