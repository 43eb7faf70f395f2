package unnamed;

/**
 * Stand-in for boxjavalibv2's base exception (BoxRestException family).
 */
public class BoxException extends Exception {
    public BoxException() {
    }

    public BoxException(Exception cause) {
        super(cause);
    }

    public BoxException(String message) {
        super(message);
    }
}
