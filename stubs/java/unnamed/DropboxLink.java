package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK's link reply: {@code url} of a media link, {@code target} of a
 * share link.
 */
public class DropboxLink {
    public final String url;
    public final String target;

    DropboxLink(String url) {
        this.url = url;
        this.target = url;
    }
}
