/*
 * Both strings start empty rather than null, so reads never throw on length.
 */
package unnamed;

public final class NetGetAccessTokenTask extends NetTask {

  public String accessToken = "";
  /**
   * Package-private, so only code in this package can read or set it.
   */
  String secret = "";

  public NetGetAccessTokenTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
