package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK exception of this name.
 */
public class FileSizeException extends DropboxException {
    public FileSizeException(String message) {
        super(message);
    }
}
