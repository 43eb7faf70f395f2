package unnamed;

import java.io.File;

public final class NetConnectTask extends NetTask {

  public String path = "";
  public String host = "";
  public String account = "";
  public String password = "password";

  public NetConnectTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

  // Falls back to the root separator when no path is set
  public final String getPath() {
    // The fallback is written back into path, so later reads of the field also see the separator.
    if (StringUtils.isEmpty(path)) {
      path = File.separator;
    }
    return path;
  }
}
