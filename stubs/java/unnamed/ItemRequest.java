package unnamed;

/**
 * Stand-in for boxjavalibv2's BoxPagingRequestObject (folder items).
 */
public class ItemRequest extends RequestOptions {
    public static ItemRequest create() {
        return new ItemRequest();
    }
}
