package unnamed;

public abstract class NetTask extends ArchiveTaskBase {

  /**
   * Starts at 0 until setServerId is called; subclasses can also write it directly.
   */
  protected int serverId;

  protected NetTask(boolean mediaSync) {
    super(mediaSync);
  }

  public final int getServerId() {
    return serverId;
  }

  public final void setServerId(int serverId) {
    this.serverId = serverId;
  }
}
