/*
 * Receives file entry content through writeEntry; finish ends the writing.
 */
package unnamed;

import java.io.IOException;

/** Takes the content of one file entry. */
public interface EntryWriter {
  void writeEntry(OutputWriter content) throws IOException;

  void finish() throws IOException;
}
