package unnamed;

import java.util.Comparator;

import org.openintents.filemanager.network.NetworkFile;

/**
 * Orders by the directory flag (directories after other entries),
 * then by the wrapped comparator
 */
final class DirectoriesLastComparator implements Comparator<NetworkFile> {

    private final Comparator<NetworkFile> multiPurposeFileComparator;

    DirectoriesLastComparator(Comparator<NetworkFile> multiPurposeFileComparator) {
        this.multiPurposeFileComparator = multiPurposeFileComparator;
    }

    @Override
    public final int compare(NetworkFile lhs, NetworkFile rhs) {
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
