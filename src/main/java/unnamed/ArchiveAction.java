package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Creates an archive from the given files.
 */
public interface ArchiveAction {
    /**
     * Writes the given files as an archive; I/O failures reach the caller.
     */
    void archive(List<File> files, File outputFile,
             ProgressReporter progress, String password, long maxPartSize) throws IOException;
}
