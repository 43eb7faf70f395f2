/*
 * Sorts a list of NetworkFile in place by name, size or modification time, ascending or
 * descending, with folders always ahead of files. sort picks one of three static comparators,
 * optionally reverses it, and wraps it in DirectoriesFirstComparator so the direction applies only
 * within each group.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openintents.filemanager.network.NetworkFile;

/**
 * Class for sorting files
 */
public final class FileSorter {

    /**
     * Name comparator
     */
    private static Comparator<NetworkFile> nameComparator = new Comparator<NetworkFile>() {

        @Override
        public final int compare(NetworkFile first, NetworkFile second) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a null name
            // throws NullPointerException.
            return first.name.compareTo(second.name);
        }

    };

    /**
     * Size comparator
     */
    private static Comparator<NetworkFile> sizeComparator = new Comparator<NetworkFile>() {

        @Override
        public final int compare(NetworkFile first, NetworkFile second) {
            // Long.compare returns the sign directly, avoiding the overflow that subtracting two
            // longs and narrowing to int could cause.
            return Long.compare(first.size, second.size);
        }

    };

    /**
     * Date comparator
     */
    private static Comparator<NetworkFile> dateComparator = new Comparator<NetworkFile>() {

        @Override
        public final int compare(NetworkFile first, NetworkFile second) {
            return Long.compare(first.lastModified, second.lastModified);
        }

    };

    /**
     * Sorts file list
     *
     * @param fileList File list
     * @param sortBy Sort by and value where {@code sortBy} needs to be
     * {@code sort_by_name}, {@code sort_by_size}, or
     * {@code sort_by_last_modif}
     * @param isSortAscending Set true for ascending sort
     */
    public static void sort(List<NetworkFile> fileList, String sortBy,
            boolean isSortAscending) {
        // Check sort key
        Comparator<NetworkFile> fileComparator;
        // Keys are matched exactly and case-sensitively. Any other value, such as "sort_by_type",
        // throws IllegalArgumentException carrying the key, and a null key throws
        // NullPointerException.
        if (sortBy.equals("sort_by_name")) {
            fileComparator = nameComparator;
        } else if (sortBy.equals("sort_by_size")) {
            fileComparator = sizeComparator;
        } else if (sortBy.equals("sort_by_last_modif")) {
            fileComparator = dateComparator;
        } else {
            throw new IllegalArgumentException(sortBy);
        }
        // Check sort order
        if (!isSortAscending) {
            // reverseOrder flips only the key comparison; the folder-first grouping is applied
            // afterwards and is never reversed.
            fileComparator = Collections.reverseOrder(fileComparator);
        }
        // Sort, grouping by the isFile flag first
        Collections.sort(fileList, new DirectoriesFirstComparator(fileComparator));
    }

}
