/*
 * Methods taking a job show that job in some state; updateProgress, cancel, dismiss and clear take
 * no job.
 */
package unnamed;

/** Shows the state of the service's current job to the user (ServiceNotifier). */
public interface JobListener {
    void dismiss();

    void showEncryption(ArchiveTaskBase job);

    void showProgress(ArchiveTaskBase job);

    void updateProgress(int progress);

    void cancel();

    void showSuccess(ArchiveTaskBase job);

    void showError(ArchiveTaskBase job);

    void clear();
}
