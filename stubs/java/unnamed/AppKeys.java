package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK's app key pair.
 */
public class AppKeys {
    public final String key;
    public final String secret;

    public AppKeys(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
