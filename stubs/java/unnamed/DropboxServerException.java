package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK's error reply: the HTTP status of the failed request.
 */
public class DropboxServerException extends DropboxException {
    public final int code;

    public DropboxServerException(int code, String body) {
        super("HTTP " + code + ": " + body);
        this.code = code;
    }
}
