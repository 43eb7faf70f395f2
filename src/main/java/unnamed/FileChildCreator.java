/*
 * Creates an empty regular file through ChildCreator's name resolution and fallbacks, first
 * deleting an existing regular file of the resolved name.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

public final class FileChildCreator extends ChildCreator {

  private FileChildCreator(File parent) throws IOException {
    super(parent, "file");
  }

  public static File createFile(File file, OutputNameResolver nameResolver) throws IOException {
    return new FileChildCreator(file.getParentFile()).resolveChild(file.getName(), nameResolver);
  }

  @Override
  protected final void createChild(String name) throws IOException {
    File file = new File(folder, name);
    if (file.isFile()) {
      FileUtils.deleteFile(file);
    }
    // checkState throws IllegalStateException with this message when createNewFile returns false,
    // for example when a folder holds the name.
    Preconditions.checkState(FileUtils.createFile(file), "Cannot create file: folder or other object already exists: %s", file);
  }
}
