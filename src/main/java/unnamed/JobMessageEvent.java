/*
 * A job id and text sent as SET_MESSAGE; after its fields round-trip through the Message, the
 * service's setJobMessage receives it.
 */
package unnamed;

/** A message for a job, e.g. the password a LOCKED job waits for. */
public final class JobMessageEvent extends JobCommand {
    public int jobId;
    public String message;

    @Override
    public void execute(JobMessage m) {
        jobId = m.field("jobId", jobId);
        message = m.field("message", message);
    }

    @Override
    public void execute(ExecutionEvents events) {
        events.setJobMessage(this);
    }
}
