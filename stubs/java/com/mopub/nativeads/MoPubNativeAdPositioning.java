/*
 * Stand-in for the MoPub native-ad positioning (the ad network is not to be had here).
 */
package com.mopub.nativeads;

public final class MoPubNativeAdPositioning {
    private MoPubNativeAdPositioning() {
    }

    public static class MoPubClientPositioning {
        MoPubClientPositioning() {
        }
    }
}
