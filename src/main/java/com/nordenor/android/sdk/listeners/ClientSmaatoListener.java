/*
 * Handles Smaato banner callbacks for one view. Each received banner is sorted by status: ERROR
 * becomes a failure report whose reason joins the error code and message, and any other status
 * becomes a received report. Opening a landing page goes to onShowAdScreen, and closing one is
 * ignored.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.exception.ClosingLandingPageFailed;

public class ClientSmaatoListener extends AbstractListener implements AdListenerInterface, BannerStateListener {

    private final AbstractAdClientView adClientView;

    public ClientSmaatoListener(AbstractAdClientView adClientView) {
        super(AdNetwork.SMAATO);
        this.adClientView = adClientView;
    }

    @Override
    public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner) throws AdReceiveFailed {
        // Failed requests also arrive through onReceiveAd, so the banner status, not the callback,
        // decides which report is made.
        if (receivedBanner.getStatus() == BannerStatus.ERROR) {
            // Example: code 42 with message "No ad" gives the reason "42: No ad".
            onFailedToReceiveAd(adClientView, String.valueOf(receivedBanner.getErrorCode()) + ": " +
                    receivedBanner.getErrorMessage());
        } else {
            onReceivedAd(adClientView);
        }
    }

    @Override
    public void onWillOpenLandingPage(BaseView baseView) {
        onShowAdScreen(adClientView);
    }

    @Override
    public void onWillCloseLandingPage(BaseView baseView) throws ClosingLandingPageFailed {
        // we do not need to override that
    }

}
