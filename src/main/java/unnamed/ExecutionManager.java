/*
 * Runs archive jobs one at a time on a background JobThread and keeps the job queue persisted and
 * broadcast to registered clients. Each state change goes through saveState, which sends the queue
 * as JSON to every Messenger, rewrites execution.json and notifies the host. The thread works on a
 * copy of its queue entry and pushes changes back through updateJob. Cancellation, messages for
 * LOCKED jobs and thread completion all end in startNextJob. Most public methods lock on the
 * manager, which guards the queue, the running thread and the message map.
 */
package unnamed;

import android.content.Context;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;

import org.json.JSONException;
import org.openintents.executor.service.ExecutionService;

public final class ExecutionManager implements ExecutionEvents {

    private static final File logDirectory = new File("/sdcard/B1-FREE-ARCHIVER/logs");
    private static final Logger logger = AndroidLoggerFactory.getLogger(ExecutionService.class);

    private final ExecutionHost host;
    private final Context context;

    private final String appVersion;

    /**
     * Restored from execution.json at construction and guarded by this object's lock.
     */
    private JobQueue jobQueue;

    /**
     * Non-null only while a job thread is alive. onJobFinished clears it, and startNextJob
     * launches nothing while it is set.
     */
    private JobThread runningThread;

    /**
     * Messages keyed by job id. A pending message makes a LOCKED job runnable again until the job
     * takes it.
     */
    private final Map<Integer, String> jobMessages = Maps.newHashMap();

    private Set<Messenger> messengers = new HashSet<Messenger>();

    /**
     * Static, so every instance in the process shares this map. getSessions returns it without
     * locking, hence the concurrent map.
     */
    private static Map<Integer, NetworkSession> sessions = Maps.newConcurrentMap();

    /**
     * appVersion is set before recoverState because markFailed uses it. The queue is loaded and
     * leftovers from an earlier process are resolved before any job is started.
     */
    public ExecutionManager(ExecutionHost host, Context context) {
        this.host = host;
        this.context = context;
        this.appVersion = AppInfo.getAppVersion(context);
        jobQueue = loadState();
        recoverState();
        startNextJob();
    }

    public synchronized Context getContext() {
        return context;
    }

    @Override
    public void cancelJob(JobCancelEvent e) {
        synchronized(this) {
            int jobId = e.jobId;
            // A running job is only flagged and interrupted here; onJobFinished sees STOPPING and
            // removes it once the thread exits. The hooks run on the caller's thread while the
            // manager lock is held.
            if (runningThread != null && runningThread.jobId == jobId) {
                ArchiveTaskBase job = jobQueue.getJob(jobId);
                job.status = JobState.STOPPING;

                JobThread jobThread = runningThread;
                jobThread.interrupt();
                for (Runnable r : jobThread.cancelHooks) {
                    r.run();
                }
            } else {
                // A job that is not running is dropped at once; an unknown id only produces a
                // debug log.
                try {
                    jobQueue.removeJob(jobId);
                } catch (IllegalArgumentException exception) {
                    logger.debug("Job not found", exception);
                }
            }

            saveState();
        }
    }

    @Override
    public synchronized void registerMessenger(ClientRegistration e) {
        messengers.add(e.messenger);
        // A new client first gets the whole queue, then the current progress of any running job,
        // so it does not have to wait for the next change.
        broadcastState(JobQueueCodec.toJson(jobQueue));
        if (runningThread != null) {
            setJobProgress(runningThread.jobId, runningThread.progress);
        }
    }

    @Override
    public synchronized void enqueueJob(EnqueueJobEvent e) {
        // One job at a time: a job sent while the queue holds another is not taken (a screen
        // opened for another app says so in its busy dialog). The queue is broadcast either way.
        if (jobQueue.jobs.isEmpty()) {
            ArchiveTaskBase job = e.job;
            // A new job must not be queued yet and must still be scheduled
            Preconditions.checkState(jobQueue.findIndex(job.id) == -1);
            Preconditions.checkState(job.status == JobState.SCHEDULED);
            jobQueue.jobs.add(job);
        }
        saveState();
        startNextJob();
    }

    @Override
    public synchronized void setJobMessage(JobMessageEvent e) {
        jobMessages.put(e.jobId, e.message);
        startNextJob();
    }

    @Override
    public synchronized void unregisterMessenger(ClientUnregistration e) {
        messengers.remove(e.messenger);
    }

    /**
     * Removing the message means a LOCKED job needs a fresh message before it can run again.
     */
    public synchronized String takeJobMessage(int jobId) {
        return jobMessages.remove(jobId);
    }

    /**
     * Called when the job thread ends. A stopped job is removed, a job that
     * threw or ended in a state other than LOCKED, COMPLETE or FAILED is marked as failed.
     */
    public synchronized void onJobFinished(JobThread jobThread, Throwable error) {
        // Only the thread this manager started may report; a mismatch throws
        // IllegalStateException.
        Preconditions.checkState(runningThread == jobThread);
        runningThread = null;

        int jobId = jobThread.jobId;
        ArchiveTaskBase job = jobQueue.getJob(jobId);
        JobState state = job.status;

        // STOPPING is checked before the error, so the CancellationException a cancelled job
        // throws still leads to removal rather than failure.
        if (state == JobState.STOPPING) {
            // Cancelled job
            jobQueue.removeJob(jobId);
            saveState();
        } else if (error != null) {
            job.status = JobState.FAILED;
            markFailed(job, null, error);
            saveState();
        } else if (!(state == JobState.LOCKED || state == JobState.COMPLETE || state == JobState.FAILED)) {
            job.status = JobState.FAILED;
            markFailed(job, "Incorrect competion", null);
            saveState();
        }

        startNextJob();
    }

    /**
     * Updates for ids no longer in the queue are ignored. The job is stored as a copy, so later
     * edits by the thread do not reach the queue. A STOPPING status set by cancelJob is kept, so a
     * report from the thread cannot clear a pending cancellation.
     */
    public synchronized void updateJob(ArchiveTaskBase newInfo) {
        ArchiveTaskBase oldJob = jobQueue.findJob(newInfo.id);
        if (oldJob == null) {
            return;
        }

        ArchiveTaskBase job = JobUtils.copy(newInfo);

        if (oldJob.status == JobState.STOPPING) {
            job.status = JobState.STOPPING;
        }

        jobQueue.jobs.set(jobQueue.getIndex(job.id), job);

        if (newInfo.status == JobState.RUNNING) {
            host.onQueueChanged(jobQueue);
        }

        saveState();
    }

    public synchronized void setJobProgress(int jobId, int progress) {
        // Only the job the host is watching reaches its progress listener; every client still gets
        // the event.
        if (jobId == host.activeJobId) {
            host.progressListener.onProgress(progress);
        }
        JobProgressEvent e = new JobProgressEvent();
        e.jobId = jobId;
        e.progress = progress;
        broadcast(e);
    }

    public synchronized void sendStatus(String status) {
        JobResetEvent e = new JobResetEvent();
        e.status = status;
        broadcast(e);
    }

    /**
     * A missing file gives an empty queue. Unreadable data or invalid JSON is logged and also
     * gives an empty queue.
     */
    private JobQueue loadState() {
        try {
            String stateStr = Files.asCharSource(getStateFile(), Charsets.UTF_8)
                    .read();
            return JobQueueCodec.fromJson(stateStr);
        } catch (FileNotFoundException e) {
            return new JobQueue();
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            return new JobQueue();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return new JobQueue();
        }
    }

    /**
     * A RUNNING entry at load time belongs to a process that ended mid-job, so it is marked
     * failed. STOPPING entries were cancellations and are dropped.
     */
    private void recoverState() {
        for (ArchiveTaskBase job : jobQueue.jobs) {
            if (job.status == JobState.RUNNING) {
                job.status = JobState.FAILED;
                markFailed(job, "Incorrect shutdown", null);
            }
        }
        Iterator<ArchiveTaskBase> iterator = jobQueue.jobs.iterator();
        while (iterator.hasNext()) {
            final ArchiveTaskBase job = iterator.next();
            if (job.status == JobState.STOPPING) {
                iterator.remove();
            }
        }
    }

    /**
     * Called from the constructor or with the manager lock held. The thread receives a copy of the
     * queue entry, not the entry itself.
     */
    private void startNextJob() {
        logger.info("resumeExecution");
        if (runningThread != null) {
            return;
        }
        ArchiveTaskBase job = findRunnableJob();
        if (job == null) {
            return;
        }
        runningThread = new JobThread(this, JobUtils.copy(job));
        runningThread.start();
    }

    /**
     * Returns the first match in queue order: a SCHEDULED job, or a LOCKED one whose message has
     * arrived.
     */
    private ArchiveTaskBase findRunnableJob() {
        for (ArchiveTaskBase job : jobQueue.jobs) {
            if (job.status == JobState.SCHEDULED
                    || (job.status == JobState.LOCKED && jobMessages.containsKey(job.id))) {
                return job;
            }
        }
        return null;
    }

    private void saveState() {
        String result = JobQueueCodec.toJson(jobQueue);
        broadcastState(result);
        writeStateFile(result);
        host.onQueueChanged(jobQueue);
    }

    /**
     * The data goes to a temp file, the old state file is deleted, and the temp file is renamed
     * over it, in that order. Any failure is only logged.
     */
    private void writeStateFile(String stateData) {
        File stateFile = getStateFile();
        File stateTempFile = getTempStateFile();
        try {
            Files.asCharSink(stateTempFile, Charsets.UTF_8).write(stateData);
            if (stateFile.exists() && !stateFile.delete()) {
                throw new IOException("Cannot delete " + stateFile);
            }
            if (!FileUtils.renameFile(stateTempFile, stateFile)) {
                throw new IOException("Cannot rename " + stateTempFile + " to " + stateFile);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private File getStateFile() {
        return context.getFileStreamPath("execution.json");
    }

    private File getTempStateFile() {
        return context.getFileStreamPath("execution.tmp");
    }

    private void broadcastState(String content) {
        BroadcastStateEvent e = new BroadcastStateEvent();
        e.json = content;
        broadcast(e);
    }

    /**
     * Iterates over a copy, so a messenger that throws RemoteException can be removed from the
     * live set during the loop; it then gets no further events.
     */
    private void broadcast(ExecutionEvent e) {
        for (Messenger messenger : getMessengers()) {
            try {
                messenger.send(MessageEncoder.encode(e));
            } catch (RemoteException exception) {
                logger.error(exception.getMessage(), exception);
                messengers.remove(messenger);
            }
        }
    }

    private synchronized HashSet<Messenger> getMessengers() {
        // Copy to allow modification in the caller thread
        return Sets.newHashSet(messengers);
    }

    /**
     * Example: errorCode "Incorrect shutdown", a null t and no prior report give "Incorrect
     * shutdown\nerror_occured", which buildReport then prefixes with the version and device lines.
     * Any earlier errorReport is added as the last part, so repeated failures accumulate, and
     * job.errorArgs is refilled by getErrorMessage.
     */
    public void markFailed(ArchiveTaskBase job, String errorCode, Throwable t) {
        job.errorMessage = ErrorMessages.getErrorMessage(context, t, job.errorArgs);
        String report = joinMessages(errorCode, MoreObjects.firstNonNull(job.errorMessage, "error_occured"),
                job.errorReport);

        report = AppInfo.buildReport(report, t, appVersion);
        job.errorReport = report;
        saveErrorReport(report);
    }

    /**
     * Skips null or empty parts, joins the rest with newlines and trims the trailing one.
     */
    private static String joinMessages(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (!StringUtils.isNullOrEmpty(arg)) {
                sb.append(arg).append('\n');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Reports are kept only if the log folder already exists. The file is named from the UTC time
     * to the second, and append mode puts reports from the same second into one file.
     */
    private static void saveErrorReport(String report) {
        if (report == null || !logDirectory.isDirectory()) {
            return;
        }
        try {
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            Files.asCharSink(new File(logDirectory,
                            String.format("error-%1$tY%1$tm%1$tdT%1$tH%1$tM%1$tSZ.txt", calendar)),
                    Charsets.UTF_8, FileWriteMode.APPEND).write(report);
        } catch (Exception e) {
            logger.warn("Cannot save error to file", e);
        }
    }

    public static Map<Integer, NetworkSession> getSessions() {
        return sessions;
    }
}
