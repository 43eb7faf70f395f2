package unnamed;

public abstract class NetTask extends ArchiveTaskBase {

  /**
   * Starts at 0 until setStatus is called; subclasses can also write it directly.
   */
  protected int serverId;

  protected NetTask(boolean detailed) {
    super(detailed);
  }

  public final int getStatus() {
    return serverId;
  }

  public final void setStatus(int status) {
    this.serverId = status;
  }
}
