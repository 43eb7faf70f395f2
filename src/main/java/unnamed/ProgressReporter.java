package unnamed;

/**
 * Receives progress values and cancel hooks, and is asked whether the work was cancelled.
 */
public interface ProgressReporter {

  void setProgress(int progress);

  void addCancelHook(Runnable runnable);

  void checkCancelled();

}
