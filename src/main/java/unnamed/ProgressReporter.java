package unnamed;

/**
 * Receives progress values, runnables to post and a final finish call.
 */
public interface ProgressReporter {

  void setProgress(int progress);

  void post(Runnable runnable);

  void finish();

}
