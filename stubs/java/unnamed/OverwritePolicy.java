package unnamed;

/**
 * Stand-in for the Live SDK's OverwriteOption.
 */
public enum OverwritePolicy {
    Overwrite("true"), DoNotOverwrite("false"), Rename("choosenewname");

    final String query;

    OverwritePolicy(String query) {
        this.query = query;
    }
}
