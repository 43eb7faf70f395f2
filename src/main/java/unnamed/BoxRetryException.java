/*
 * API error built from a retry-after server error, keeping its message, status and the error
 * itself.
 */
package unnamed;

public final class BoxRetryException extends BoxApiException {
    private final RetryAfterError retryError;

    public BoxRetryException(RetryAfterError error) {
        super(error.getMessage(), error.getStatus());
        this.retryError = error;
    }
}
