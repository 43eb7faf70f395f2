/*
 * Static holder of one lazily built MediaScanner. track marks paths on it, scanMarked asks it to
 * scan them, and reset scans and then drops both the scanner and the context. All state is static,
 * so every caller shares one tracker.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public final class MediaScanTracker {

    private static Context appContext;

    private static MediaScanner scanner;

    public static void init(Context appContext) {
        // Keeps the application context so a passed Activity is not retained. Any scanner is
        // dropped so the next track() builds a fresh one.
        MediaScanTracker.appContext = appContext == null ? null : appContext.getApplicationContext();
        MediaScanTracker.scanner = null;
    }

    /**
     * Does nothing before init or after init(null).
     */
    public static void track(File path) {
        if (scanner == null) {
            Context context = appContext;
            if (context == null) {
                return;
            }
            // Built on the first track after init, with the application context kept by init.
            scanner = new MediaScanner(context);
        }
        scanner.markPath(path);
    }

    public static boolean scanMarked() {
        // False until something has been tracked.
        return scanner != null && scanner.scanMarked();
    }

    /** Scans what the finished job marked, then forgets the job's context. */
    public static void reset() {
        scanMarked();
        init(null);
    }

}
