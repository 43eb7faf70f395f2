/*
 * Takes the job from the message's "job" field and passes this command to
 * ExecutionEvents.enqueueJob.
 */
package unnamed;

public final class EnqueueJobEvent extends JobCommand {
    public ArchiveTaskBase job;

    @Override
    public void execute(JobMessage message) {
        job = message.field("job", job);
    }

    @Override
    public void execute(ExecutionEvents events) {
        events.enqueueJob(this);
    }
}
