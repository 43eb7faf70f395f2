package unnamed;

import android.content.Context;

import java.io.File;

public final class TempFileTracker {

    private static Context appContext;

    private static MediaScanner tracker;

    public static void init(Context appContext) {
        // Keeps the application context so a passed Activity is not retained. Any tracker is
        // dropped so the next track() builds a fresh one.
        TempFileTracker.appContext = appContext == null ? null : appContext.getApplicationContext();
        TempFileTracker.tracker = null;
    }

    /**
     * Does nothing before init or after init(null).
     */
    public static void track(File path) {
        if (tracker == null) {
            Context context = appContext;
            if (context == null) {
                return;
            }
            tracker = new MediaScanner(context);
        }
        tracker.markPath(path);
    }

    public static boolean isActive() {
        // False until something has been tracked.
        return tracker != null && tracker.scanMarked();
    }

    /** Scans what the finished job marked, then forgets the job's context. */
    public static void reset() {
        isActive();
        init(null);
    }

}
