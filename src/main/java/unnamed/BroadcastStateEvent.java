/*
 * execute takes json from the message's "json" field, and dispatch passes this event to the
 * listener's onBroadcastState.
 */
package unnamed;

/** The whole job queue, as JobQueueCodec JSON. */
public final class BroadcastStateEvent extends ExecutionEvent {
    public String json;

    @Override
    int kind() {
        return 0;
    }

    @Override
    public void execute(JobMessage message) {
        json = message.field("json", json);
    }

    @Override
    public void dispatch(JobEventListener listener) {
        listener.onBroadcastState(this);
    }
}
