/*
 * Passes Smaato interstitial events for one view to AbstractListener. When the ad is ready it is
 * reported as received and shown at once. Opening a landing page goes to onShowAdScreen and a load
 * failure to onFailedToReceiveAd.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class ClientSmaatoInterstitialListener extends AbstractListener implements InterstitialAdListener {

    private final AbstractAdClientView adClientView;

    public ClientSmaatoInterstitialListener(AbstractAdClientView adClientView) {
        super(AdNetwork.SMAATO);
        this.adClientView = adClientView;
    }

    @Override
    public void onReadyToShow() {
        // The report comes first, then the cast below. So getInterstitialAd() must hold a Smaato
        // Interstitial, since nothing checks its type.
        onReceivedAd(adClientView);
        ((Interstitial) adClientView.getInterstitialAd()).show();
    }

    @Override
    public void onWillShow() {
        // we do not need to override that
    }

    @Override
    public void onWillOpenLandingPage() {
        onShowAdScreen(adClientView);
    }

    @Override
    public void onWillClose() {
        // we do not need to override that
    }

    @Override
    public void onFailedToLoadAd() {
        onFailedToReceiveAd(adClientView);
    }

}
