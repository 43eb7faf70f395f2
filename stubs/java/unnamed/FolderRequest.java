package unnamed;

/**
 * Stand-in for boxjavalibv2's BoxFolderRequestObject: item attributes to set.
 */
public class FolderRequest extends RequestOptions {
    public void setName(String name) {
        put("name", name);
    }
}
