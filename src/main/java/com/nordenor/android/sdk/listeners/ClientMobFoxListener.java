/*
 * Passes one AbstractAdClientView's MobFox AdListener events to AbstractListener. A click goes to
 * onShowAdScreen, a loaded ad to onReceivedAd, and no fill to onFailedToReceiveAd with the reason
 * "noAdFound". For interstitial views it also shows the ad once loading succeeds.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;

public class ClientMobFoxListener extends AbstractListener implements AdListener {

    private final AbstractAdClientView adClientView;

    public ClientMobFoxListener(AbstractAdClientView adClientView) {
        super(AdNetwork.MOB_FOX);
        this.adClientView = adClientView;
    }

    @Override
    public void adClicked() {
        onShowAdScreen(adClientView);
    }

    @Override
    public void adClosed(Ad ad, boolean flag) {
        // useless
    }

    @Override
    public void adLoadSucceeded(Ad ad) {
        onReceivedAd(adClientView);
        // The ad is shown only when the view is interstitial and holds an AdManager that reports a
        // loaded ad. A banner, or another network's object, fails instanceof and is left alone.
        if (adClientView.isInterstitial() && adClientView.getInterstitialAd() != null &&
                adClientView.getInterstitialAd() instanceof AdManager &&
                ((AdManager) adClientView.getInterstitialAd()).isAdLoaded()) {
            ((AdManager) adClientView.getInterstitialAd()).showAd();
        }
    }

    @Override
    public void adShown(Ad ad, boolean flag) {
        // useless
    }

    @Override
    public void noAdFound() {
        onFailedToReceiveAd(adClientView, "noAdFound");
    }

}
