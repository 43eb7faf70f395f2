/*
 * Drives jobs through a real ExecutionManager the way the job service does, with a listener that
 * records outcomes in place of the UI. run gives each job a fresh id, queues it, blocks until the
 * listener reports an end, waits for the job's thread to finish, then cancels the job to take it
 * off the queue. The listener puts ended jobs on a blocking queue that links the job thread to the
 * test thread. It also keeps the highest progress it has been shown in maxProgress.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs jobs through the service's ExecutionManager on its job thread, as the service does. */
final class JobDriver {
    /**
     * Filled on the job thread by the listener and drained by run on the test thread.
     */
    private final LinkedBlockingQueue<ArchiveTaskBase> ended = new LinkedBlockingQueue<>();
    private final ExecutionManager manager;
    /**
     * Ids start at 1 for each driver; the job thread is named after the id, which is how join
     * finds it.
     */
    private int nextId = 1;
    /** The highest progress shown for a running job. */
    volatile int maxProgress;

    JobDriver(Context context) {
        // Sessions are held in a static map, so clearing it keeps sessions from earlier tests out
        // of this driver.
        ExecutionManager.getSessions().clear();
        manager = new ExecutionManager(new ExecutionHost(new JobListener() {
            public void dismiss() {}
            // A job that asks for a password also counts as ended, so run returns it instead of
            // blocking.
            public void showEncryption(ArchiveTaskBase job) { ended.add(job); }
            public void showProgress(ArchiveTaskBase job) {}
            public void updateProgress(int progress) { maxProgress = Math.max(maxProgress, progress); }
            public void cancel() {}
            public void showSuccess(ArchiveTaskBase job) { ended.add(job); }
            public void showError(ArchiveTaskBase job) { ended.add(job); }
            public void clear() {}
        }), context);
    }

    /** Runs a job, waits for its thread and removes it from the queue; returns the queue's final copy. */
    @SuppressWarnings("unchecked")
    <T extends ArchiveTaskBase> T run(T task) throws Exception {
        task.id = nextId++;
        EnqueueJobEvent enqueue = new EnqueueJobEvent();
        enqueue.job = task;
        manager.enqueueJob(enqueue);
        // If nothing arrives within 60 seconds, done is null and the assertion below fails.
        ArchiveTaskBase done = ended.poll(60, TimeUnit.SECONDS);
        assertNotNull("job did not end", done);
        // The listener may report the end before the thread stops, so run also waits for the
        // thread, so that one job's work never overlaps the next.
        join(task.id);
        JobCancelEvent remove = new JobCancelEvent();
        remove.jobId = task.id;
        // Cancelling an ended job removes it from the manager's queue, so it is not there for the
        // next run.
        manager.cancelJob(remove);
        // Returns the job the listener reported, which the manager may hold as a copy apart from
        // task.
        return (T) done;
    }

    /** Waits for the thread of job id to end. */
    static void join(int id) throws InterruptedException {
        // Searches every live thread by name; if none has the job's name, the thread has already
        // ended and join returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ExecutionThread-" + id)) {
                t.join();
            }
        }
    }
}
