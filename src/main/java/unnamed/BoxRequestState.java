/*
 * Groups the config, HTTP transport and tag for one request, starting with a 300 retry delay, zero
 * last-attempt time and no retry state.
 */
package unnamed;

public final class BoxRequestState {
    private int retryDelay = 300;
    public final BoxConfig config;
    public final String tag;
    public final HttpTransport transport;
    private long lastAttemptTime;
    private RetryState retryState;
    
    public BoxRequestState(BoxConfig boxConfig, HttpTransport httpTransport, String tag) {
        this.lastAttemptTime = 0L;
        this.retryState = null;
        this.config = boxConfig;
        this.tag = tag;
        this.transport = httpTransport;
    }
}
