/*
 * Opens an archive with 7-Zip-JBinding, letting it detect the format, and hands it to an
 * ArchiveExtractCallback for extracting or listing. The callback is always closed, with true after
 * any thrown error and false otherwise, and library errors are translated first.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;

public final class ArchiveOpener {

  private final ProgressReporter progress;

  public ArchiveOpener(ProgressReporter progress) {
    this.progress = progress;
  }
  public final void extract(File file, File output, String password, ArchiveListing listing, String prefix, List<String> itemPaths, List<String> extractedFiles) {
    ArchiveExtractCallback callback = new ArchiveExtractCallback(progress, password, output, listing, extractedFiles);
    try {
      try {
        IInArchive archive = SevenZip.openInArchive(null, openInput(callback, file), callback);
        try {
          callback.extract(archive, prefix, itemPaths);
        } finally {
          // The archive is closed before the error is translated or the callback closes its
          // streams.
          archive.close();
        }
      } catch (SevenZipException e) {
        throw callback.translateError(e, file);
      }
    } catch (Throwable ex) {
      callback.close(true);
      throw ex;
    }
    callback.close(false);
  }
  private static IInStream openInput(ArchiveExtractCallback callback, File file) throws SevenZipException {
    String path = file.getPath();
    try {
      // A ".001" path is read as all joined volumes, and any other path as a single cached stream.
      return path.endsWith(".001")
          ? new VolumedInStream(path, callback)
          : callback.openStream(path);
    } catch (ExecutionException e) {
      throw new SevenZipException(e);
    }
  }
}
