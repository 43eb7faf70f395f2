/*
 * Stand-in for the MoPub ad SDK's entry point (the ad network is not to be had here). Nothing ever
 * initialises the SDK, so the app's ad code finds it not ready; the lifecycle calls do nothing.
 */
package com.mopub.common;

import android.app.Activity;

public final class MoPub {
    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return false;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
