/*
 * Box error for failed authentication, optionally wrapping its cause.
 */
package unnamed;

public final class BoxAuthException extends BoxException {
    public BoxAuthException() {
    }

    public BoxAuthException(Exception exception) {
        super(exception);
    }
}
