/*
 * Holds one listing's output, with entries split into files, folders, archives and others, plus
 * hasMore.
 */
package unnamed;

import java.util.List;

import org.openintents.filemanager.IconifiedText;

/**
 * Result of a listing request.
 */
public final class ListingResult {
    public boolean hasMore;
    public List<IconifiedText> files, folders;
    public List<IconifiedText> archives, others;

    ListingResult() {
    }
}
