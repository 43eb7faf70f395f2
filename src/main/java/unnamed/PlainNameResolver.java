/*
 * Identity resolver: returns each name unchanged regardless of folder, through one shared
 * instance.
 */
package unnamed;

import java.io.File;

public final class PlainNameResolver implements OutputNameResolver {

  public static final PlainNameResolver INSTANCE = new PlainNameResolver();

  private PlainNameResolver() {
  }

  @Override
  public final String resolveName(File folder, String name) {
    return name;
  }
}
