package unnamed;

import java.io.File;

/**
 * Resolves the name an output file gets in a folder.
 */
public interface OutputNameResolver {
    /**
     * Returns the name to use for bname inside outFolder.
     */
    String resolveName(File outFolder, String bname);
}
