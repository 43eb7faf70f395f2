/*
 * Bridges AdIquity callbacks into the shared listener flow for the ADIQUITY network. The listener
 * implements one overload of each callback per AdIquity view type. Only the three overloads taking
 * the plain AdIquityAdView do anything: a completed request starts the received-ad path, and both
 * an empty response and a failed request start the retry path. Every overload for the in-app,
 * interstitial, pre-app, post-app and level-changer views is empty, so events from those views are
 * dropped.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.adiquity.android.AdIquityAdListener;
import com.adiquity.android.AdIquityAdView;
import com.adiquity.android.AdiquityInAppAdView;
import com.adiquity.android.AdiquityInterstitialAdView;
import com.adiquity.android.AdiquityLevelChangerAppAdView;
import com.adiquity.android.AdiquityPostAppAdView;
import com.adiquity.android.AdiquityPreAppAdView;

public class ClientAdIquityListener extends AbstractListener implements AdIquityAdListener {

    private final AbstractAdClientView adClientView;

    public ClientAdIquityListener(AbstractAdClientView adClientView) {
        super(AdNetwork.ADIQUITY);
        this.adClientView = adClientView;
    }

    @Override
    public void adRequestCompleted(AdIquityAdView view) {
        onReceivedAd(adClientView);
    }

    /**
     * No message is passed, so nothing is reported to the view. Only the banner exclusion and the
     * backoff sleep follow, the same as for a failed request.
     */
    @Override
    public void adRequestCompletedNoAd(AdIquityAdView view) {
        onFailedToReceiveAd(adClientView);
    }

    @Override
    public void adRequestFailed(AdIquityAdView view) {
        onFailedToReceiveAd(adClientView);
    }

    /**
     * Closing the ad is not reported for any view type.
     */
    @Override
    public void onInterstitialClosed(AdIquityAdView view) {
    }

    /**
     * Left empty, so this view type never triggers impression sync or retry through this listener.
     */
    @Override
    public void adRequestCompleted(AdiquityInterstitialAdView view) {
    }

    @Override
    public void adRequestCompletedNoAd(AdiquityInterstitialAdView view) {
    }

    @Override
    public void adRequestFailed(AdiquityInterstitialAdView view) {
    }

    @Override
    public void onInterstitialClosed(AdiquityInterstitialAdView view) {
    }

    @Override
    public void adRequestCompleted(AdiquityInAppAdView view) {
    }

    @Override
    public void adRequestCompletedNoAd(AdiquityInAppAdView view) {
    }

    @Override
    public void adRequestFailed(AdiquityInAppAdView view) {
    }

    @Override
    public void onInterstitialClosed(AdiquityInAppAdView view) {
    }

    @Override
    public void adRequestCompleted(AdiquityPreAppAdView view) {
    }

    @Override
    public void adRequestCompletedNoAd(AdiquityPreAppAdView view) {
    }

    @Override
    public void adRequestFailed(AdiquityPreAppAdView view) {
    }

    @Override
    public void onInterstitialClosed(AdiquityPreAppAdView view) {
    }

    @Override
    public void adRequestCompleted(AdiquityPostAppAdView view) {
    }

    @Override
    public void adRequestCompletedNoAd(AdiquityPostAppAdView view) {
    }

    @Override
    public void adRequestFailed(AdiquityPostAppAdView view) {
    }

    @Override
    public void onInterstitialClosed(AdiquityPostAppAdView view) {
    }

    @Override
    public void adRequestCompleted(AdiquityLevelChangerAppAdView view) {
    }

    @Override
    public void adRequestCompletedNoAd(AdiquityLevelChangerAppAdView view) {
    }

    @Override
    public void adRequestFailed(AdiquityLevelChangerAppAdView view) {
    }

    @Override
    public void onInterstitialClosed(AdiquityLevelChangerAppAdView view) {
    }

}
