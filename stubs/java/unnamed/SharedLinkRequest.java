package unnamed;

import java.util.Collections;

/**
 * Stand-in for boxjavalibv2's BoxSharedLinkRequestObject: asks for a shared link.
 */
public class SharedLinkRequest extends RequestOptions {
    public SharedLinkRequest(SharedLinkAccess access) {
        put("shared_link", Collections.singletonMap("access", access.access));
    }
}
