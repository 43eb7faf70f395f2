package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK's base exception.
 */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
