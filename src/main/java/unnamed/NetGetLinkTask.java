/*
 * Takes a url as input and keeps the resulting link in a package-private field.
 */
package unnamed;

public final class NetGetLinkTask extends NetTask {

  public String url;
  String link = "";

  public NetGetLinkTask() {
    super(false);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }

  /**
   * Stores an empty string in place of null, so a read after this call never yields null.
   */
  public final void setLink(final String link) {
    this.link = link == null ? "" : link;
  }
}
