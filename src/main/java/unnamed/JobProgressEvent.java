/*
 * A service event with what 2. jobId and progress travel in the Message, and dispatch passes the
 * event to onJobProgress.
 */
package unnamed;

public final class JobProgressEvent extends ExecutionEvent {
    public int jobId;
    public int progress;

    @Override
    int kind() {
        return 2;
    }

    @Override
    public void execute(JobMessage message) {
        jobId = message.field("jobId", jobId);
        progress = message.field("progress", progress);
    }

    @Override
    public void dispatch(JobEventListener listener) {
        listener.onJobProgress(this);
    }
}
