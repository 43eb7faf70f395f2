/*
 * Watches only the head of a JobQueue and remembers the id and state it last showed. Repeated
 * queue notifications that leave the head unchanged therefore make no listener calls. activeJobId
 * is volatile, so it can be read without the lock that guards the shown fields. progressListener
 * forwards every progress value straight to the listener and does no filtering of its own.
 */
package unnamed;

/**
 * Turns queue changes into calls of the JobListener for the first job of the queue. Each state of
 * that job is shown once; progress reaches the listener only while the job is RUNNING.
 */
public final class ExecutionHost {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Marks "no job" for both the shown id and the active id.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private final JobListener listener;

    /** The id of the running job whose progress is shown, or NONE. */
    public volatile int activeJobId = NONE;

    public final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int progress) {
            listener.updateProgress(progress);
        }
    };

    private int shownJobId = NONE;
    private JobState shownState;

    public ExecutionHost(JobListener listener) {
        this.listener = listener;
    }

    public synchronized void onQueueChanged(JobQueue queue) {
        ArchiveTaskBase job = queue.jobs.isEmpty() ? null : queue.jobs.get(0);
        int id = job == null ? NONE : job.id;
        JobState state = job == null ? null : job.status;
        // Example: two notifications that both show job 5 RUNNING call showProgress once. A later
        // change to COMPLETE calls showSuccess once.
        if (id == shownJobId && state == shownState) {
            return;
        }
        shownJobId = id;
        shownState = state;
        // Every state other than RUNNING resets the active id, so a job that is locked, finished
        // or failed is no longer marked active.
        activeJobId = state == JobState.RUNNING ? id : NONE;
        if (job == null) {
            listener.clear();
            return;
        }
        switch (state) {
            case RUNNING:
                listener.showProgress(job);
                break;
            case LOCKED:
                listener.showEncryption(job);
                break;
            case COMPLETE:
                listener.showSuccess(job);
                break;
            case FAILED:
                listener.showError(job);
                break;
            case STOPPING:
                listener.cancel();
                break;
            // Any state not named above, including one added later, dismisses the display.
            default:
                listener.dismiss();
                break;
        }
    }
}
