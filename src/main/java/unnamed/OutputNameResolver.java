package unnamed;

import java.io.File;

/**
 * Resolves the name an output file gets in a folder.
 */
public interface OutputNameResolver {
    /**
     * Returns the name to use for name inside folder.
     */
    String resolveName(File folder, String name);
}
