/*
 * Refreshes the shared OAuth token and signs requests with it. refresh lets one caller at a time
 * run the refresh under BoxAuthState's flag, while other callers wait for that refresh to end.
 * prepareRequest waits for any refresh in progress, then adds a bearer Authorization header with
 * the current access token.
 */
package unnamed;

public final class TokenRefreshTask extends AuthenticatedRequestHandler implements TokenRefresher {
    private final BoxAuthState authState;

    public TokenRefreshTask(BoxAuthState authState) {
        this.authState = authState;
    }

    @Override
    public final void refresh() throws BoxAuthException {
        // Another caller holds the flag: wait until it is released, then return; that refresh's
        // outcome stays in the shared state.
        if (!authState.tryLock(true)) {
            authState.awaitToken();
        } else {
            try {
                // FAIL persists: once it is set, or when refreshing is turned off, each call
                // throws the stored exception without contacting the server.
                if (authState.state == BoxAuthState.TokenState.FAIL || !authState.canRefresh) {
                    authState.state = BoxAuthState.TokenState.FAIL;
                    throw new BoxAuthException(authState.lastException);
                } else {
                    authState.state = BoxAuthState.TokenState.REFRESHING;
                    if (authState.token == null) {
                        authState.recordFailure(new TokenException("OAuthToken is null"));
                        throw new BoxAuthException(authState.lastException);
                    } else {
                        try {
                            // The refresh token, client credentials and device fields go to the
                            // OAuth API, and the token it returns replaces the old one.
                            authState.token = authState.owner.oauthApi.refreshAccessToken(authState.token.getRefreshToken(), authState.clientId, authState.clientSecret, authState.deviceId, authState.deviceName);
                            authState.state = BoxAuthState.TokenState.AVAILABLE;
                            // Passing null clears the last failure after a success and leaves
                            // state AVAILABLE.
                            authState.recordFailure(null);
                            if (authState.listener != null) {
                                authState.listener.onAuthDataRefreshed(authState.token);
                            }

                        } catch (TokenException e) {
                            authState.recordFailure(e);
                            throw new BoxAuthException(authState.lastException);
                        } catch (BoxApiException e) {
                            authState.recordFailure(e);
                            throw new BoxAuthException(authState.lastException);
                        }
                    }
                }
            } finally {
                // Runs on every exit, including throws, so threads waiting in awaitToken are let
                // go instead of running to the roughly 60 s timeout.
                authState.refreshInProgress = false;
            }
        }
    }

    @Override
    public final void prepareRequest(IBoxRequest httpRequest)
            throws TokenException, BoxAuthException {
        super.prepareRequest(httpRequest);
        // Example: access token abc gives the header "Authorization: Bearer abc".
        String accessToken = authState.awaitToken().getAccessToken();
        httpRequest.addHeader("Authorization", "Bearer " + accessToken);
    }
}
