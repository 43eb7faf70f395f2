package unnamed;

public interface JobEventListener {
    void onBroadcastState(FirstListener event);

    void onJobReset(JobResetEvent event);

    void onJobProgress(JobProgressEvent event);
}
