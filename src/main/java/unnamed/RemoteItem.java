package unnamed;

/**
 * Common base of the items read from the 4shared API (files, folders, shares).
 */
public abstract class RemoteItem {
}
