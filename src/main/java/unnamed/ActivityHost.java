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

    MediaSyncNotifier getSettings();

    Intent createFileIntent(File file);

    void extractTo(File file);

    void showToast(String text);

    /**
     * Remembers message under title (the job dialogs keep an archive's password by its job id).
     */
    void showMessage(String title, String message);

    ArchiveJobDialogs getBannerAds();

    boolean isDialogShowing();

    void refreshOptionsMenu();

    void onAdsReady();

    AdManager getAdsManager();
}
