package unnamed;

/**
 * Stand-in for boxjavalibv2's DefaultRequestAuth: adds nothing by itself.
 */
public abstract class AuthenticatedRequestHandler implements AuthRequester {
    @Override
    public void prepareRequest(IBoxRequest request) throws TokenException, BoxAuthException {
    }
}
