package unnamed;

/**
 * Stand-in for boxjavalibv2's BoxSharedLinkRequestEntity: the access level of a shared link.
 */
public class SharedLinkAccess {
    final String access;

    public SharedLinkAccess(String access) {
        this.access = access;
    }
}
