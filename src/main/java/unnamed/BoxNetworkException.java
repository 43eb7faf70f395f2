/*
 * Box error that wraps a network-level exception as its cause.
 */
package unnamed;

public final class BoxNetworkException extends BoxException {
    public BoxNetworkException(Exception exception) {

        super(exception);
    }
}
