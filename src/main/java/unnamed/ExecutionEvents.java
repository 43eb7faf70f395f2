/*
 * Has one method per kind of client request, so a receiver routes each event to its handler by its
 * type.
 */
package unnamed;

/**
 * The requests a client sends to the job service; ExecutionManager carries them out.
 */
public interface ExecutionEvents {
    void cancelJob(JobCancelEvent e);

    void registerMessenger(ClientRegistration e);

    void enqueueJob(EnqueueJobEvent e);

    void setJobMessage(JobMessageEvent e);

    void unregisterMessenger(ClientUnregistration e);
}
