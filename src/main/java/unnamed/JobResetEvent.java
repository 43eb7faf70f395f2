/*
 * A service event with what 1 whose only payload is status; dispatch sends it to onJobReset, and a
 * missing status reads as null.
 */
package unnamed;

/** A status text of the running job; the runner sends "/" when a task ends. */
public final class JobResetEvent extends ExecutionEvent {
    public String status;

    @Override
    int kind() {
        return 1;
    }

    @Override
    public void execute(JobMessage message) {
        status = message.field("status", status);
    }

    @Override
    public void dispatch(JobEventListener listener) {
        listener.onJobReset(this);
    }
}
