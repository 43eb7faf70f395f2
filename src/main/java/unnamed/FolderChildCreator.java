/*
 * Creates folders, including any missing ancestors, through ChildCreator's name fallbacks.
 * createFolders builds a creator for the file's parent, whose constructor first creates that
 * parent chain, then creates the last segment and returns it under the name actually used.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.openintents.util.NativeAccess;

public final class FolderChildCreator extends ChildCreator {

  private FolderChildCreator(File parent) throws IOException {
    super(parent, "subfolder");
  }

  public static File createFolders(File file, OutputNameResolver nameResolver) throws IOException {
    File folder = file.getParentFile();
    // If file is in the file system root then there are no folders that we need to create
    return (folder == null) ? file : new FolderChildCreator(folder).resolveChild(file.getName(), nameResolver);
  }

  @Override
  protected final void createChild(String name) throws IOException {
    File subfolder = new File(folder, name);
    // An existing folder counts as success, so creating the same folder again is harmless.
    if (subfolder.isDirectory()) {
      return;
    }
    if (FileUtils.createFolder(subfolder)) {
      return;
    }
    if (subfolder.exists()) {
      throw new IOException("Cannot create folder instead of file: " + subfolder);
    }
    if (NativeAccess.isLoaded()) {
      NativeAccess.mkdir(subfolder.getPath());
      MediaScanTracker.track(subfolder);
      return;
    }
    // createNewFile serves only to explain why mkdir failed; a file it did create is deleted
    // before the error is thrown.
    if (FileUtils.createFile(subfolder)) {
      if (subfolder.isFile()) {
        FileUtils.deleteQuietly(subfolder);
        throw new IOException("Cannot create folder but a file: " + subfolder);
      }
      throw new IOException(
          "Cannot create folder/file but createNewFile() returned true: " + subfolder);
    }
    throw new IOException("Cannot create folder: " + subfolder);
  }
}
