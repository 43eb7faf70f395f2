/*
 * Every broadcast it receives sets inSync, which is true only for ACTION_MEDIA_SCANNER_STARTED.
 * Any other action it is registered for, such as the finished broadcast, sets it false.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Follows the media scanner: inSync is true while it is scanning, so the library will be in sync
 * when it finishes. Each change runs the registered callbacks.
 */
public final class MediaSyncNotifier extends BroadcastReceiver {
    public boolean inSync;
    public final Collection<Runnable> callbacks = new ArrayList<>();

    public final void register(Runnable callback) {
        callbacks.add(callback);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        inSync = Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction());
        // Iterates a copy so a callback may register another without breaking the loop.
        for (Runnable callback : new ArrayList<>(callbacks)) {
            callback.run();
        }
    }
}
