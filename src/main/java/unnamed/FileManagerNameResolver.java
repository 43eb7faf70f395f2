/*
 * Gives a name unique in the directory by asking FileManagerActivity.uniqueFile and keeping only
 * the file's name.
 */
package unnamed;

import java.io.File;

import org.openintents.filemanager.FileManagerActivity;

public final class FileManagerNameResolver implements OutputNameResolver {

  public static final FileManagerNameResolver instance = new FileManagerNameResolver();

  @Override
  public final String resolveName(File dir, String name) {
    return FileManagerActivity.uniqueFile(dir, name).getName();
  }

  private FileManagerNameResolver() {}
}
