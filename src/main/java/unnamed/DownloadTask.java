/*
 * A download job dispatched through its visitor's DownloadTask case.
 */
package unnamed;

public final class DownloadTask extends ArchiveTaskBase {
  /** The content Uri to save. */
  public String url;
  /** The saved file, or the provider's own file when no download was needed. */
  public String destination;
  public boolean needsDownload = true;

  public DownloadTask() {
    super(true);
  }

  @Override
  public final void accept(TaskVisitor taskVisitor) {
    taskVisitor.visit(this);
  }
}
