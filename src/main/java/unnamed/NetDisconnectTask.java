package unnamed;

/**
 * Has no fields of its own; only its type and the inherited server id carry data.
 */
public final class NetDisconnectTask extends NetTask {

  public NetDisconnectTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

}
