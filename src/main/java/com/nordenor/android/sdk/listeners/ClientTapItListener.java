package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.tapit.adview.AdInterstitialView;
import com.tapit.adview.AdViewCore;

/**
 * Bridges TapIt click, banner download and interstitial download callbacks for one view.
 */
public class ClientTapItListener extends AbstractListener implements AdViewCore.OnAdClickListener, AdViewCore.OnAdDownload, AdViewCore.OnInterstitialAdDownload {

    private final AbstractAdClientView adClientView;

    public ClientTapItListener(AbstractAdClientView adClientView) {
        super(AdNetwork.TAP_IT);
        this.adClientView = adClientView;
    }

    @Override
    public void click(String url) {
        // click(url) and clicked(core) both report the ad-screen event. If one tap fires both, it
        // is reported twice.
        onShowAdScreen(adClientView);
    }

    @Override
    public void begin(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void end(AdViewCore core) {
        // A banner download end reports receipt. ready does the same for interstitials.
        onReceivedAd(adClientView);
    }

    @Override
    public void willLoad(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void ready(AdViewCore core) {
        // Receipt is reported before showing. Only an interstitial held as an AdInterstitialView
        // is shown.
        onReceivedAd(adClientView);
        if (adClientView.isInterstitial() && adClientView.getInterstitialAd() != null &&
                adClientView.getInterstitialAd() instanceof AdInterstitialView) {
            ((AdInterstitialView) adClientView.getInterstitialAd()).showInterstitial();
        }
    }

    @Override
    public void willOpen(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void didClose(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void error(AdViewCore core, String message) {
        // The error message is not passed on.
        onFailedToReceiveAd(adClientView);
    }

    @Override
    public void clicked(AdViewCore core) {
        onShowAdScreen(adClientView);
    }

    @Override
    public void willPresentFullScreen(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void didPresentFullScreen(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void willDismissFullScreen(AdViewCore core) {
        // we do not need to override that
    }

    @Override
    public void willLeaveApplication(AdViewCore core) {
        // we do not need to override that
    }

}
