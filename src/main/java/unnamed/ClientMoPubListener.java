/*
 * Forwards rewarded-video events from the MoPub SDK to an InterstitialAdManager.RewardCallback.
 * Only a successful load and a completed video reach the callback; failures, starts, clicks,
 * closes and playback errors are just logged under the class's simple name.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.util.Log;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

public final class ClientMoPubListener implements MoPubRewardedVideoListener {

    /**
     * Must be non-null, because the load-success and completion handlers call it without a check.
     */
    private InterstitialAdManager.RewardCallback rewardCallback;

    public ClientMoPubListener(InterstitialAdManager.RewardCallback rewardCallback) {
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoLoadSuccess");
        // Tells the callback that an ad is ready; the ad unit id is not passed on.
        this.rewardCallback.onRewardLoaded();
    }

    @Override
    public final void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode moPubErrorCode) {
        // A failure is only logged, so the callback never hears of it and callers waiting on
        // onRewardLoaded are not released.
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoLoadFailure: " + moPubErrorCode.toString());
    }

    @Override
    public final void onRewardedVideoStarted(@NonNull String adUnitId) {
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoStarted");
    }

    @Override
    public final void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode moPubErrorCode) {
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoPlaybackError");

    }

    @Override
    public final void onRewardedVideoClicked(@NonNull String adUnitId) {
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoClicked");

    }

    @Override
    public final void onRewardedVideoClosed(@NonNull String adUnitId) {
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoClosed");

    }

    @Override
    public final void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward moPubReward) {
        Log.d(ClientMoPubListener.class.getSimpleName(), "[MOPUB] [REWARDED]: onRewardedVideoCompleted");
        // The reward amount and the set of ad unit ids are dropped; the callback only learns that
        // a video finished.
        this.rewardCallback.onRewardCompleted();
    }
}
