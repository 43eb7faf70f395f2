/*
 * The folder test runs before the sort key and ignores ascending, so descending order still lists
 * folders first.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders archive entries folders first, then by the sort key of the settings ("sort_by_name",
 * "sort_by_size" or "sort_by_last_modif"), ascending or not.
 */
public final class EntryComparator implements Comparator<FileRecord> {
    private final String sortBy;
    private final boolean ascending;

    public EntryComparator(String sortBy, boolean ascending) {
        this.sortBy = sortBy;
        this.ascending = ascending;
    }

    @Override
    public final int compare(FileRecord first, FileRecord second) {
        // An entry counts as a folder exactly when children is non-null.
        boolean firstFolder = first.children != null;
        if (firstFolder != (second.children != null)) {
            return firstFolder ? -1 : 1;
        }
        int result;
        // Any other sortBy value, not only sort_by_name, sorts by name ignoring case.
        if (sortBy.equals("sort_by_size")) {
            result = compare(first.size, second.size);
        } else if (sortBy.equals("sort_by_last_modif")) {
            result = compare(first.modified, second.modified);
        } else {
            result = first.name.compareToIgnoreCase(second.name);
        }
        return ascending ? result : -result;
    }

    /**
     * Example: (null, 5) gives -1, so unknown sizes or times lead in ascending order and trail in
     * descending order.
     */
    private static int compare(Long first, Long second) {
        // Unknown values come first.
        if (first == null) return second == null ? 0 : -1;
        if (second == null) return 1;
        return first.compareTo(second);
    }
}
