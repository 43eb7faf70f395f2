/*
 * Declares what the job dialogs need from the screen that hosts them: its activity, ways to open a
 * file or show its folder, toasts, a per-job password store, dialog state, refreshing the listing,
 * a pending-jobs hook and the ad manager.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * The screen that the job dialogs work on.
 */
public interface ActivityHost {
    Activity getActivity();

    void startIntentForFile(Intent intent, File file);

    MediaSyncNotifier getMediaSyncNotifier();

    Intent createFileIntent(File file);

    void showFolderOf(File file);

    void showToast(String text);

    /**
     * Remembers password under jobId (the job dialogs keep an archive's password by its job id).
     */
    void rememberPassword(String jobId, String password);

    ArchiveJobDialogs getJobDialogs();

    /**
     * Lets a caller check whether a dialog is already open before it shows another.
     */
    boolean isDialogShowing();

    void refreshListing();

    void onJobsPending();

    AdManager getAdsManager();
}
