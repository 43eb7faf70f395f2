/*
 * Reports usage events to Google Analytics through the application's shared tracker, and uses the
 * default shared preferences to remember launch counts, root status and navigation throttling
 * across runs. init must run before any tracking method, because it loads the preferences and the
 * version name used as every event's category. When called for the main activity, init also
 * reports root status and the launch. Every public tracking method except trackScreen goes through
 * sendEvent.
 */
package unnamed;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;

import org.openintents.filemanager.App;

/**
 * Helper to track analytics events into Google Analytics.
 */
public final class Analytics {
    /**
     * Eagerly created single instance; its fields stay null until init is called.
     */
    private static final Analytics INSTANCE = new Analytics();
    private SharedPreferences prefs;
    private String versionName;
    /**
     * In-memory copy of the last navigate report time in milliseconds; 0 means not yet loaded from
     * preferences.
     */
    private long lastNavigateTime;

    /**
     * Construct a new Analytics.
     */
    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean isMainActivity) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        versionName = AppInfo.getPackageInfo(context).versionName;

        if (isMainActivity) {
            trackRootStatus();
            trackLaunch();
        }
    }

    /**
     * Track an archive extract event.
     */
    public void trackExtract(String path) {
        sendEvent("extract", path, 0);
    }

    /**
     * Track an archive compress event.
     */
    public void trackCompress(String path) {
        sendEvent("compress", path, 0);
    }

    /**
     * Track a navigate event, at most once per hour.
     */
    public void trackNavigate() {
        // Loads the stored time lazily, so only the first call after start reads preferences.
        if (lastNavigateTime == 0) lastNavigateTime = prefs.getLong("lastNavigateTime", 0);

        // Throttles to one report per hour: with the last report at 10:00, a call at 10:59 returns
        // early and one at 11:00 sends.
        if (System.currentTimeMillis() - lastNavigateTime < AlarmManager.INTERVAL_HOUR) return;

        // Stores the new time both in memory and in preferences, so the hourly limit survives
        // restarts.
        prefs.edit().putLong("lastNavigateTime", (lastNavigateTime = System.currentTimeMillis())).commit();
        sendEvent("navigate", null, 0);
    }

    /**
     * Track an application launch.
     */
    private void trackLaunch() {
        int launchCount = prefs.getInt("launchCount", 0);
        // A stored count of 0 marks the first launch, so "install" is sent once before the first
        // "launch".
        if (launchCount == 0) sendEvent("install", null, 0);
        // The launch event carries the incremented count as its value: the first launch sends 1.
        prefs.edit().putInt("launchCount", ++launchCount).commit();
        sendEvent("launch", null, launchCount);
    }

    /**
     * Send an event to Google Analytics.
     */
    public void sendEvent(String action, String label, long value) {
        // Uses the version name as the category, so events are grouped by app version.
        App.getInstance().getTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory(versionName)
                        .setAction(action)
                        .setValue(value)
                        .setLabel(label)
                        .build());
    }

    public static void trackScreen(String name) {
        App.getInstance().getTracker().setScreenName(name);
        App.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackPurchaseDialog() {
        sendEvent("purchase_dialog_shown", null, 0);
    }

    /**
     * Send the root status report if needed.
     */
    private void trackRootStatus() {
        boolean hasRoot = FileUtils.getRootStatus().equals("has_root");
        // Reports if it hasn't been sent yet or if the root status changed
        if (!prefs.contains("isRootedSended") || prefs.getBoolean("isRooted", false) != hasRoot) {
            sendEvent("DEVICE_" + (hasRoot ? "ROOTED" : "STOCK"), null, 0);
            prefs.edit().putBoolean("isRooted", hasRoot).commit();
            prefs.edit().putBoolean("isRootedSended", true).commit();
        }
    }
}
