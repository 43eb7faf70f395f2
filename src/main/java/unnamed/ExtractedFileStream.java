/*
 * Writes one extracted item into a part file from PartFileWriter and, on success, commits it to
 * the target, sets its time and records its path. Failure only closes the streams.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.SevenZipException;

public final class ExtractedFileStream implements ISequentialOutStream {

  private final Date lastModified;
  private final ProgressReporter progress;
  private final List<String> completedFiles;
  private final PartFileWriter tempFile;
  private final OutputStream tempOutput;

  public ExtractedFileStream(File targetFile, Date lastModified, ProgressReporter progress, List<String> completedFiles) throws SevenZipException {
    this.lastModified = lastModified;
    this.progress = progress;
    this.completedFiles = completedFiles;
    try {
      this.tempFile = new PartFileWriter(targetFile, PlainNameResolver.INSTANCE);
    } catch (IOException e) {
      throw new SevenZipException(e);
    }
    try {
      // If the part file cannot be opened, the writer is closed before the error is raised, so
      // nothing stays open.
      this.tempOutput = new FileOutputStream(this.tempFile.partFile);
    } catch (FileNotFoundException e) {
      try {
        tempFile.close();
      } catch (IOException e1) {
        throw new SevenZipException(e1);
      }
      throw new SevenZipException(e);
    }
  }
  @Override
  public final int write(byte[] data) throws SevenZipException {
    // Cancellation is checked for each chunk the library writes, so a cancel stops extraction at
    // the next chunk.
    progress.checkCancelled();
    try {
      this.tempOutput.write(data);
    } catch (IOException e) {
      throw new SevenZipException(e);
    }
    return data.length;
  }
  /**
   * @param failure If extraction failed, indicate it with this argument
   *        ensures that the stream is closed
   */
  public void finish(boolean failure) throws SevenZipException {
    try {
      if (failure) {
        FileUtils.closeQuietly(tempOutput);
        FileUtils.closeQuietly(tempFile);
      } else {
        try {
          // The output is closed before commit so every byte reaches the part file first; tempFile
          // is closed in every case.
          tempOutput.close();
          tempFile.commit();
          FileUtils.setLastModified(tempFile.target, lastModified);
          if (completedFiles != null) {
            completedFiles.add(tempFile.target.getPath());
          }
        } finally {
          tempFile.close();
        }
      }
    } catch (IOException e) {
      throw new SevenZipException(e);
    }
  }
}
