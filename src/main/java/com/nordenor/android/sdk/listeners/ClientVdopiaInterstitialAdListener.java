/*
 * Runs a Vdopia interstitial for one view. The ad is shown as soon as it arrives, and it is
 * reported as received only once its screen is presented. A failure passes on the error code's
 * text, and leaving the application goes to onShowAdScreen.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.vdopia.ads.lw.LVDOAd;
import com.vdopia.ads.lw.LVDOAdListener;
import com.vdopia.ads.lw.LVDOAdRequest;
import com.vdopia.ads.lw.LVDOInterstitialAd;

public class ClientVdopiaInterstitialAdListener extends AbstractListener implements LVDOAdListener {

    private final AbstractAdClientView adClientView;
    /**
     * Kept from construction so that onReceiveAd can show this exact ad without going through the
     * view.
     */
    private final LVDOInterstitialAd interstitialAd;

    public ClientVdopiaInterstitialAdListener(AbstractAdClientView adClientView, LVDOInterstitialAd interstitialAd) {
        super(AdNetwork.VDOPIA);
        this.adClientView = adClientView;
        this.interstitialAd = interstitialAd;
    }

    @Override
	public void onReceiveAd(LVDOAd ad) {
    	interstitialAd.show();
	}

	@Override
	public void onFailedToReceiveAd(LVDOAd ad, LVDOAdRequest.LVDOErrorCode errorCode) {
		onFailedToReceiveAd(adClientView, errorCode == null ? null : errorCode.toString());
	}

	@Override
	public void onPresentScreen(LVDOAd ad) {
		onReceivedAd(adClientView);
	}

	@Override
	public void onDismissScreen(LVDOAd ad) {
		// we do not need to override that
	}

	@Override
	public void onLeaveApplication(LVDOAd ad) {
		onShowAdScreen(adClientView);
	}

}
