package unnamed;

/**
 * Stand-in for the Live SDK's LiveOperationException.
 */
public class LiveException extends Exception {
    public LiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
