/*
 * A volume to read, giving its name, byte length and an input stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** One volume file to read. */
public abstract class VolumeSource {
  public abstract String getName();

  public abstract Long getLength();

  public abstract InputStream openStream() throws IOException;
}
