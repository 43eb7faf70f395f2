/*
 * Output of one volume file: open gives the stream, seek repositions it to rewrite bytes, and
 * commit ends the file.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Output of one volume file: opened once, written with seeks, committed when complete. */
public abstract class SeekableOutput {
  public abstract OutputStream open() throws IOException;

  public abstract void seek(OutputStream stream, long position) throws IOException;

  public abstract void commit() throws IOException;
}
