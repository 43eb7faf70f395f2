/*
 * Reports whether the device has any connected network by checking each NetworkInfo from
 * ConnectivityManager; a null context yields false.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utilities.
 */
public final class NetworkUtils {

    /**
     * Returns true if any network is connected.
     */
    public static boolean hasNetworkConnection(final Context context) {
        if (context != null) {
            final ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getAllNetworkInfo lists every network; the first connected one ends the search.
            for (final NetworkInfo ni : cm.getAllNetworkInfo()) {
                if (ni.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

}
