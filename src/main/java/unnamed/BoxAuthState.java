/*
 * Holds the OAuth token, its lifecycle state and the credentials needed to refresh it, shared by
 * the session and the refresh task. A single flag guards refreshes: tryLock(true) claims it, the
 * refresh task clears it, and awaitToken polls until it is free. Failures are kept in
 * lastException and move the state to FAIL.
 */
package unnamed;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

public final class BoxAuthState implements AuthState {
    public boolean canRefresh;
    final String clientId;
    final String clientSecret;
    String deviceId;
    String deviceName;
    Exception lastException;
    private int timeoutMs;
    final BoxApiSession owner;
    /**
     * volatile because the refresh thread writes it and waiting threads read it without a lock.
     */
    public volatile BoxOAuthToken token;
    public AuthDataListener listener;
    public volatile TokenState state;
    /**
     * Set only through tryLock(true); the refresh task clears it directly when its refresh ends.
     */
    volatile boolean refreshInProgress;

    public BoxAuthState(BoxApiSession boxApiSession, String clientId, String clientSecret) {
        this.deviceId = null;
        this.deviceName = null;
        this.state = TokenState.PRE_CREATION;
        this.timeoutMs = 60000;
        this.refreshInProgress = false;
        this.owner = boxApiSession;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.canRefresh = true;
    }

    /**
     * A null argument clears lastException but leaves state as it is; a non-null one also sets
     * FAIL.
     */
    final void recordFailure(Exception exception) {
        this.lastException = exception;
        if (exception != null) {
            this.state = TokenState.FAIL;
        }

    }

    public final BoxOAuthToken awaitToken() throws BoxAuthException {
        // With the 60000 ms timeout, i runs from 0 to 300: up to 301 checks, each failed one
        // followed by a 200 ms sleep. Once no refresh is running, the token is returned as it
        // stands, whether that refresh succeeded or not, and it may be null.
        for (long i = 0L; 200L * i <= (long) this.timeoutMs; ++i) {
            if (this.tryLock(false)) {
                return this.token;
            }
            sleepBriefly();
        }
        throw new BoxAuthException(lastException);
    }

    /**
     * Synchronized test-and-set: with true it claims the flag if it is free and reports success;
     * with false it only reports whether the flag is free.
     */
    public final synchronized boolean tryLock(boolean acquire) {
        if (acquire) {
            if (!this.refreshInProgress) {
                this.refreshInProgress = true; /* we've locked! */
                return true;
            }
            
            return false;
        } else {
            return !this.refreshInProgress;
        }
    }

    private static void sleepBriefly() throws BoxAuthException {
        try {
            Thread.sleep(200L);
        }
        catch (InterruptedException e) {
            // The interrupt flag is set again and the wait ends, so the thread can be cancelled.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new BoxAuthException(e);
        }
    }

    public enum TokenState {
        PRE_CREATION, AVAILABLE, REFRESHING, FAIL,
    }

}
