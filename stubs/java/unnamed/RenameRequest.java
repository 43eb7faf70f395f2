package unnamed;

/**
 * Stand-in for boxjavalibv2's BoxFileRequestObject: item attributes to set.
 */
public class RenameRequest extends RequestOptions {
    public void setName(String name) {
        put("name", name);
    }
}
