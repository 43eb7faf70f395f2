package com.nordenor.android.sdk.listeners;

import com.MASTAdView.MASTAdDelegate;
import com.MASTAdView.MASTAdView;
import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;

/**
 * Bridges MASTAdView callbacks for one view. Only click, download end, viewable and download error
 * have effects.
 */
public class ClientYOCDListener extends AbstractListener implements MASTAdDelegate.AdActivityEventHandler, MASTAdDelegate.AdDownloadEventHandler {

    private final AbstractAdClientView view;

    public ClientYOCDListener(AbstractAdClientView view) {
        super(AdNetwork.YOC_PERFORMANCE);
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
        // The click is reported before false goes back to the ad view.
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
        // Only an interstitial held as a MASTAdView is shown on download end. Receipt is not
        // reported here.
        if (view.isInterstitial() && view.getInterstitialAd() != null &&
            view.getInterstitialAd() instanceof MASTAdView) {
            ((MASTAdView) view.getInterstitialAd()).showInterstitial(15);
        }
    }

    @Override
    public void onAdViewable(MASTAdView adView) {
        // Receipt is reported once the ad is viewable.
        onReceivedAd(view);
    }

    @Override
    public void onDownloadError(MASTAdView adView, String url) {
        // The failing URL is dropped.
        onFailedToReceiveAd(view);
    }

}
