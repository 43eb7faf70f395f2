/*
 * Manages one MoPub interstitial and one banner for an Activity. Both load paths first check that
 * the MoPub SDK is initialized; if it is not, they log an InitializationException instead of
 * loading. A dismissed interstitial immediately loads a replacement, and destroyAds releases both
 * ads along with MoPub's activity hook.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public final class InterstitialAdManager {

    public MoPubInterstitial interstitial;
    private MoPubView banner;

    /**
     * Every exception, including those thrown while loading, is caught and only logged, so callers
     * are never told that loading did not start.
     */
    public final void initialize(final Context context) {
        try {
            if (MoPub.isSdkInitialized()) {
                loadInterstitial(context);
            } else {
                throw new InitializationException();
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Destroys any previous interstitial first so that only one is live. The Context must be an
     * Activity, or the cast throws ClassCastException.
     */
    public final void loadInterstitial(final Context context) {
        if (this.interstitial != null) {
            interstitial.destroy();
        }
        interstitial = new MoPubInterstitial((Activity) context, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public final void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                // Reloading on dismissal keeps an ad ready for the next show; the captured Context
                // is reused, so it must still be a live Activity.
                loadInterstitial(context);
            }

            @Override
            public final void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public final void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public final void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public final void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

            }
        });
        interstitial.load();
    }

    /**
     * Must receive an Activity, since MoPub.onDestroy takes one; the interstitial and banner are
     * destroyed only if they were created.
     */
    public final void destroyAds(final Context context) {
        MoPub.onDestroy((Activity) context);
        if (this.interstitial != null) {
            interstitial.destroy();
        }
        if (this.banner != null) {
            banner.destroy();
        }
    }

    /**
     * Returns the new view only when the SDK is initialized; otherwise it returns the banner from
     * an earlier call, or null if there was none. Auto-refresh is enabled before the first load.
     */
    public final MoPubView loadBanner(Context context) {
        try {
            if (MoPub.isSdkInitialized()) {
                this.banner = new MoPubView(context);
                banner.setAutorefreshEnabled(true);
                banner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                banner.loadAd();
            } else {
                throw new InitializationException();
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage());
        }
        return banner;
    }

    /**
     * ClientMoPubListener calls this on a successful load and on a completed video.
     */
    public interface RewardCallback {
        public void onRewardLoaded();

        public void onRewardCompleted();
    }

}
