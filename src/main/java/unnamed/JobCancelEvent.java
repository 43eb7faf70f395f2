/*
 * Carries the id of a job to cancel through a Message to the service's cancelJob.
 */
package unnamed;

public final class JobCancelEvent extends JobCommand {
    public int jobId;

    @Override
    public void execute(JobMessage message) {
        jobId = message.field("jobId", jobId);
    }

    @Override
    public void execute(ExecutionEvents events) {
        events.cancelJob(this);
    }
}
