/*
 * Asks the platform media scanner to rescan storage volumes that hold changed files. The
 * constructor builds one ScanRoot per path from FileUtils.getStorageVolumes. Callers mark roots
 * with markPath, then call scanMarked, which for each marked root tries a media-mounted broadcast
 * and falls back to starting the scanner service. The marked flags are mutable state that
 * scanMarked does not reset, so later scans revisit the same roots.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

/**
 * Media Scanner.
 */
public class MediaScanner {

    private static final Logger log = AndroidLoggerFactory.getLogger(MediaScanner.class);
    private final Context context;
    /**
     * One root per storage volume, in the order getStorageVolumes returns them; the array is fixed
     * after construction.
     */
    private final ScanRoot[] entries;

    public MediaScanner(Context context) {
        this.context = context;
        List volumes = FileUtils.getStorageVolumes();
        entries = new ScanRoot[volumes.size()];
        Function<Object, ScanRoot> mapper = new Function<Object, ScanRoot>() {
            @Override
            public final ScanRoot apply(Object o) {
                return new ScanRoot((String) o);
            }
        };
        // Lists.transform gives a lazy view, and toArray into the exactly sized array applies the
        // mapper once per volume; a non-String element would throw ClassCastException.
        Lists.transform((List<Object>) volumes, mapper)
                .toArray(entries);
    }

    /**
     * Marks every root that is or contains {@code file}.
     */
    public final void markPath(File file) {
        final String path = FileUtils.getCanonicalOrAbsolutePath(file);
        for (ScanRoot entry : entries) {
            // The trailing slash in prefix keeps root /mnt/sdcard1 from matching
            // /mnt/sdcard10/a.mp3, while equals covers the root itself. Nested roots can both be
            // marked by one file.
            if (path.equals(entry.path) || path.startsWith(entry.prefix)) {
                entry.marked = true;
            }
        }
    }

    /**
     * Scan marked paths.
     */
    public final boolean scanMarked() {
        boolean changed = false;
        for (ScanRoot entry : entries) {
            if (entry.marked) {
                // java.io.File drops the trailing slash, so this names the root. Because ||
                // short-circuits, the service is tried only when the broadcast returns false.
                final File file = new File(entry.prefix);
                // Try the mount broadcast first, then the scanner service.
                changed |= sendMountBroadcast(file) || startScannerService(file);
            }
        }
        // True if at least one marked root was handed to the broadcast or the service; false when
        // nothing is marked.
        return changed;
    }

    /**
     * Sends a media-mounted broadcast for {@code file}.
     */
    private boolean sendMountBroadcast(final File file) {
        // Returning false on these versions makes scanMarked fall back to startScannerService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // the broadcast is not used on KitKat and later.
            return false;
        }

        // Any exception while building or sending the intent counts as failure, which also sends
        // the root down the service path.
        try {
            final Intent intent =
                    new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file));

            // Explicitly set the receiver
            final PackageManager pm = context.getPackageManager();
            if (pm == null) {
                log.error("Cannot get PackageManager");
                return false;
            }
            final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
            if (receivers.isEmpty()) {
                log.error("Cannot find BroadcastReceivers");
                return false;
            }
            // Only the media provider's scanner receiver is set as the explicit target; if it is
            // not among the receivers, the intent is still broadcast without a set component.
            for (ResolveInfo info : receivers) {
                final ActivityInfo ai = info.activityInfo;
                if (ai != null &&
                        "com.android.providers.media".equals(ai.packageName) &&
                        "com.android.providers.media.MediaScannerReceiver".equals(ai.name)) {
                    intent.setClassName(ai.packageName, ai.name);
                }
            }
            context.sendBroadcast(intent);

        } catch (Exception ignored) {
            return false;
        }

        // True means the broadcast was sent, not that scanning finished.
        return true;
    }

    /**
     * Launches media scanner service.
     */
    private boolean startScannerService(final File file) {
        final Intent intent = new Intent("android.media.IMediaScannerService");

        // Explicitly set the service
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            log.error("Cannot get PackageManager");
            return false;
        }
        final List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            log.error("Cannot find IMediaScannerService");
            return false;
        }
        // With several matches none is picked; exactly one resolved service is required.
        if (services.size() > 1) {
            log.error("Multiple instances of IMediaScannerService");
            return false;
        }
        final ServiceInfo si = services.get(0).serviceInfo;
        // Without serviceInfo the intent keeps no explicit component.
        if (si != null) {
            intent.setClassName(si.packageName, si.name);
        }

        // The service is given "external" as the volume argument.
        if (context.startService(
                intent
                        .putExtra("volume", "external")
                        .putExtra("path", file.getPath())
        ) == null) {
            // startService returns null when no matching service exists.
            log.error("Cannot start IMediaScannerService");
            return false;
        }
        return true;
    }

    /**
     * Holds a volume path, that path plus '/' (for example /mnt/sdcard gives /mnt/sdcard/), and a
     * marked flag that starts false and is set only by markPath.
     */
    static final class ScanRoot {
        public final String path;
        public final String prefix;
        public boolean marked;

        private ScanRoot(String path) {
            this.path = path;
            this.prefix = path + '/';
        }
    }

}
