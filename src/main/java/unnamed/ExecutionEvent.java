/*
 * Abstract base of the events that pass between the service and its clients; subclasses supply the
 * per-kind behaviour.
 */
package unnamed;

/**
 * An event the service sends to its clients. execute(JobMessage) writes or reads its fields;
 * dispatch hands it to the client's listener.
 */
public abstract class ExecutionEvent {
    /** The Message.what of this kind of event. */
    abstract int kind();

    public abstract void execute(JobMessage message);

    public abstract void dispatch(JobEventListener listener);
}
