/*
 * Background thread that runs one job copy through ArchiveJobRunner and reports back to its
 * ExecutionManager. Cancellation uses the thread's interrupt flag, which checkCancelled and every
 * setProgress call check, plus hooks that cancelJob runs. However the job ends, run finishes by
 * calling onJobFinished once from its outer finally block.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

public class JobThread extends Thread implements ProgressReporter {

    private static final Logger logger = AndroidLoggerFactory.getLogger(JobThread.class);

    private final ExecutionManager manager;
    private final ArchiveTaskBase job;
    final int jobId;

    /**
     * Copy-on-write because cancelJob iterates it from another thread while the job may add or
     * remove hooks.
     */
    final List<Runnable> cancelHooks = new CopyOnWriteArrayList<Runnable>();

    /**
     * Volatile because the manager reads it from threads other than this one.
     */
    volatile int progress;

    public JobThread(ExecutionManager manager, ArchiveTaskBase job) {
        super("ExecutionThread-" + job.id);
        this.manager = manager;
        this.job = job;
        jobId = job.id;
    }

    /**
     * Only valid on a JobThread; on any other thread the cast throws ClassCastException.
     */
    public static JobThread currentThread() {
        return (JobThread) Thread.currentThread();
    }

    public String takeMessage() {
        return manager.takeJobMessage(job.id);
    }

    /**
     * Pushes the current state of the job to the manager.
     */
    public void saveJob() {
        manager.updateJob(job);
    }

    @Override
    public void checkCancelled() {
        // isInterrupted leaves the flag set, so every later check keeps throwing.
        if (isInterrupted()) {
            throw new CancellationException();
        }
    }

    @Override
    public void addCancelHook(Runnable cancelHook) {
        cancelHooks.add(cancelHook);
    }

    public void removeCancelHook(Runnable cancelHook) {
        cancelHooks.remove(cancelHook);
    }

    @Override
    public void setProgress(int progress) {
        // Throws CancellationException once interrupted; an unchanged value is not sent again.
        checkCancelled();
        if (this.progress != progress) {
            this.progress = progress;
            manager.setJobProgress(job.id, progress);
        }
    }

    public void sendStatus(String status) {
        manager.sendStatus(status);
    }

    @Override
    public void run() {
        Throwable error = null;
        try {
            logger.info("Job started");
            Context context = manager.getContext();

            // The tracker only gets the context when the job asks for it
            MediaScanTracker.init(job.mediaSync ? context : null);
            try {
                long startTime = System.currentTimeMillis();
                job.accept(new ArchiveJobRunner(context));
                startTime = System.currentTimeMillis() - startTime;
                logger.info("Job {} executed in {} ms.", job.id, startTime);
            } finally {
                // setProgress throws once the job is cancelled; the scan of touched storage and the
                // release of the context still run.
                try {
                    // The CancellationException from a cancelled job is passed on as the error,
                    // yet onJobFinished still removes the job because its status is STOPPING.
                    setProgress(99);
                } finally {
                    MediaScanTracker.reset();
                }
            }
        } catch (Throwable t) {
            error = t;
            logger.info("Job failed", error);
        } finally {
            manager.onJobFinished(this, error);
        }
    }

    /**
     * Fills in the error message, arguments and report of the given job through markFailed.
     */
    public void reportFailure(ArchiveTaskBase job, Throwable error) {
        manager.markFailed(job, null, error);
    }
}
