package com.nordenor.android.sdk.listeners;

import com.MASTAdView.MASTAdDelegate;
import com.MASTAdView.MASTAdView;
import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;

/**
 * Bridges MASTAdView activity and download callbacks for one view. Only click, download end,
 * viewable and download error are acted on.
 */
public class ClientMojivaListener extends AbstractListener implements MASTAdDelegate.AdActivityEventHandler, MASTAdDelegate.AdDownloadEventHandler {

    private final AbstractAdClientView view;

    public ClientMojivaListener(AbstractAdClientView view) {
        super(AdNetwork.MOJIVA);
        this.view = view;
    }

    @Override
    public void onAdAttachedToActivity(MASTAdView adView) {
        // we do not need to override that
    }

    @Override
    public void onAdDetachedFromActivity(MASTAdView adView) {
        // we do not need to override that
    }

    @Override
    public boolean onAdClicked(MASTAdView adView, String url) {
        // The click is reported before false is returned to the ad view.
        onShowAdScreen(view);
        return false;
    }

    @Override
    public void onAdExpanded(MASTAdView adView, int width, int height) {
        // we do not need to override that
    }

    @Override
    public void onAdResized(MASTAdView adView, int width, int height) {
        // we do not need to override that
    }

    @Override
    public void onAdCollapsed(MASTAdView adView) {
        // we do not need to override that
    }

    @Override
    public void onDownloadBegin(MASTAdView adView) {
        // we do not need to override that
    }

    @Override
    public void onDownloadEnd(MASTAdView adView) {
        // Download end only shows an interstitial held as a MASTAdView. Receipt waits for
        // onAdViewable instead.
        if (view.isInterstitial() && view.getInterstitialAd() != null &&
            view.getInterstitialAd() instanceof MASTAdView) {
            ((MASTAdView) view.getInterstitialAd()).showInterstitial(15);
        }
    }

    @Override
    public void onAdViewable(MASTAdView adView) {
        // The ad counts as received only once viewable, not when its download ends.
        onReceivedAd(view);
    }

    @Override
    public void onDownloadError(MASTAdView adView, String url) {
        // The URL is not passed on with the failure.
        onFailedToReceiveAd(view);
    }

}
