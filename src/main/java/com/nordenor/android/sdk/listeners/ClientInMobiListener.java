/*
 * One listener serves both InMobi banners and interstitials for a single view. A banner success or
 * an interstitial load starts the received-ad path. Failures from either pass the error code's
 * text to the view, and banner interaction counts as a click. Other screen, dismiss and leave
 * events are ignored.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class ClientInMobiListener extends AbstractListener implements IMBannerListener, IMInterstitialListener {

	private final AbstractAdClientView adClientView;

	public ClientInMobiListener(AbstractAdClientView adClientView) {
		super(AdNetwork.IN_MOBI);
		this.adClientView = adClientView;
	}

	@Override
	public void onBannerRequestFailed(IMBanner ref, IMErrorCode errorCode) {
		onFailedToReceiveAd(adClientView, getMessage(errorCode));
	}

	@Override
	public void onBannerRequestSucceeded(IMBanner banner) {
		onReceivedAd(adClientView);
	}

	@Override
	public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
		onShowAdScreen(adClientView);
	}

	@Override
	public void onDismissBannerScreen(IMBanner banner) {
	}

	@Override
	public void onLeaveApplication(IMBanner banner) {
	}

	@Override
	public void onShowBannerScreen(IMBanner banner) {
	}

	@Override
	public void onDismissInterstitialScreen(IMInterstitial interstitial) {
	}

	@Override
	public void onInterstitialFailed(IMInterstitial ref, IMErrorCode errorCode) {
		onFailedToReceiveAd(adClientView, getMessage(errorCode));
	}

	@Override
	public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params) {
	}

	@Override
	public void onInterstitialLoaded(IMInterstitial ref) {
		// The impression path runs first. The interstitial is shown only when the view is an
		// interstitial and ref is the same instance the view holds, so a callback from another
		// interstitial still counts as received but is not shown.
		onReceivedAd(adClientView);
		if (adClientView.isInterstitial() && adClientView.getInterstitialAd() == ref) {
			ref.show();
		}
	}

	@Override
	public void onLeaveApplication(IMInterstitial interstitial) {
	}

	@Override
	public void onShowInterstitialScreen(IMInterstitial interstitial) {
	}

	/**
	 * A null code gives a null message, so no error is reported to the view.
	 */
	private static String getMessage(IMErrorCode errorCode) {
		return errorCode == null ? null : errorCode.toString();
	}
}
