package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK exception of this name.
 */
public class StorageFullException extends DropboxException {
    public StorageFullException(String message) {
        super(message);
    }
}
