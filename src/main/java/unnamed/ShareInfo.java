/*
 * Share record that parseShares fills from one element of a shares array.
 */
package unnamed;

public final class ShareInfo extends RemoteItem {
    String id;
    String name;
    public String type;
    String created;
    String permissions;
    public String contentId;
}
