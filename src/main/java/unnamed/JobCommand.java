/*
 * JobType.command() makes an empty instance of each kind, which execute(JobMessage) fills when
 * reading a Message.
 */
package unnamed;

/**
 * A request of a client to the service. execute(JobMessage) writes its fields to a Message or
 * reads them from one; execute(ExecutionEvents) hands the request to the service's manager.
 */
public abstract class JobCommand {
    public abstract void execute(JobMessage message);

    public abstract void execute(ExecutionEvents events);
}
