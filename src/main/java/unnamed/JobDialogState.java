/*
 * Each on-method checks attached. When true it forwards the event to delegate at once; when false
 * it overwrites the matching field, so only the newest broadcast, reset and progress event survive
 * while detached. Nothing in this class clears those fields.
 */
package unnamed;

/**
 * Passes the service's events to the delegate while attached; otherwise keeps the latest event of
 * each kind, which the delegate replays when it attaches again.
 */
public final class JobDialogState implements JobEventListener {
    /**
     * Read afresh on every event; nothing in this class changes it.
     */
    public boolean attached;
    public final JobEventListener delegate;
    public BroadcastStateEvent broadcastEvent;
    public JobResetEvent resetEvent;
    public JobProgressEvent progressEvent;

    public JobDialogState(JobEventListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBroadcastState(BroadcastStateEvent event) {
        if (attached) {
            delegate.onBroadcastState(event);
        } else {
            broadcastEvent = event;
        }
    }

    @Override
    public void onJobReset(JobResetEvent event) {
        if (attached) {
            delegate.onJobReset(event);
        } else {
            resetEvent = event;
        }
    }

    @Override
    public void onJobProgress(JobProgressEvent event) {
        if (attached) {
            delegate.onJobProgress(event);
        } else {
            progressEvent = event;
        }
    }
}
