/*
 * Writes one extracted file entry under a folder. Data goes into a part file, which is committed
 * only after the stream closes without error. After that the entry's modification time is applied
 * to the final target, and its path is appended to the optional names list.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

final class FileEntryWriter implements EntryWriter {
  final FileTreeWriter outer;

  final File folder;

  final EntryMeta entry;

  final List names;

  FileEntryWriter(FileTreeWriter outer, File folder, EntryMeta entry, List names) {
    this.outer = outer;
    this.folder = folder;
    this.entry = entry;
    this.names = names;
  }

  @Override public final void writeEntry(OutputWriter action) throws IOException {
    // childFile rejects names that would resolve outside the folder before anything is created.
    PartFileWriter output = new PartFileWriter(childFile(folder, entry.getName()), PlainNameResolver.INSTANCE);
    try {
      FileOutputStream stream = new FileOutputStream(output.partFile);
      try {
        action.writeTo(stream);
      } finally {
        stream.close();
      }
      // Commit runs only when writing and closing the stream succeeded; if the action throws, the
      // finally block closes the part file without committing it.
      output.commit();
    } finally {
      output.close();
    }
    Long lastModified = entry.getLastModified();
    // The time is set after the commit, so it lands on the final target file.
    if (lastModified != null) FileUtils.setLastModified(output.target, lastModified);
    if (names != null) {
      names.add(output.target.getPath());
    }
  }

  @Override public final void finish() throws IOException {
    // noop
  }

  /**
   * Unlike childFolder, the folder itself is not accepted. For example, folder /out and name
   * "../etc" resolve to /etc, which lacks the prefix "/out/", so this throws.
   */
  private static File childFile(File folder, String name) throws IOException {
    File child = new File(folder, name);
    String base = folder.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!child.getCanonicalPath().startsWith(prefix)) {
      throw new IOException("Invalid entry name: " + name);
    }
    return child;
  }
}
