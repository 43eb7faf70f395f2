/*
 * A comparator that puts entries whose isFile is false before those where it is true, then breaks
 * ties within each group with a wrapped comparator.
 */
package unnamed;

import java.util.Comparator;

import org.openintents.filemanager.network.NetworkFile;

/**
 * Orders by the isFile flag (folders before files),
 * then by the wrapped comparator
 */
final class DirectoriesFirstComparator implements Comparator<NetworkFile> {

    private final Comparator<NetworkFile> multiPurposeFileComparator;

    DirectoriesFirstComparator(Comparator<NetworkFile> multiPurposeFileComparator) {
        this.multiPurposeFileComparator = multiPurposeFileComparator;
    }

    @Override
    public final int compare(NetworkFile lhs, NetworkFile rhs) {
        // A file against a non-file returns 1, and a non-file against a file returns -1. Only
        // same-kind pairs reach the wrapped comparator, so reversing it never moves folders after
        // files.
        if (lhs.isFile) {
            if (!rhs.isFile) {
                return 1;
            }
        } else if (rhs.isFile) {
            return -1;
        }
        return this.multiPurposeFileComparator.compare(lhs, rhs);
    }

}
