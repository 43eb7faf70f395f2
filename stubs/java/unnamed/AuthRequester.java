package unnamed;

/**
 * Stand-in for boxjavalibv2's IAuthorization: signs a request before it is sent.
 */
public interface AuthRequester {
    void prepareRequest(IBoxRequest request) throws TokenException, BoxAuthException;
}
