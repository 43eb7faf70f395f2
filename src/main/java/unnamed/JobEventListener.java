/*
 * Receives the three event kinds that MessageEncoder decodes from the service's Messages.
 */
package unnamed;

public interface JobEventListener {
    void onBroadcastState(BroadcastStateEvent event);

    void onJobReset(JobResetEvent event);

    void onJobProgress(JobProgressEvent event);
}
