package unnamed;

/**
 * Stand-in for boxjavalibv2's AuthFatalFailureException: no usable token.
 */
public class TokenException extends BoxException {
    public TokenException(String message) {
        super(message);
    }
}
