package com.velraria.info;

/**
 * AdListener is used to get the state of the ad while loading it, showing it and
 * closing it
 *
 */
public interface AdListener {
    void onAdLoadedListener();

    void noAdListener();

    /**
     * onAdError will be called when there is some error while loading the ad
     * @param error error reason
     */
    void onAdError(String error);

    void onIntegrationError(String error);

    void onAdClickedListener();

    void onAdExpandedListner();

    void onCloseListener();

    /**
     * AdActivity.onDestroy calls this when the closing activity had recognised an ad type.
     */
    void onAdClosed();

    void onAdLoadingListener();

    void onAdCached(AdConfig.AdType adType);

    /**
     * Called when an interstitial's content appears or an app wall opens.
     */
    void onAdShowing();
}
