/*
 * Maps Inneractive interstitial callbacks onto the shared listener flow. Real and default
 * interstitial loads both go through onInterstitialAdLoaded. Clicks start a click sync, and
 * failures pass the error code's text, or null.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;

public class ClientInneractiveInterstitialAdListener extends AbstractListener implements InneractiveInterstitialView.InneractiveInterstitialAdListener {

	private final AbstractAdClientView adClientView;

	public ClientInneractiveInterstitialAdListener(AbstractAdClientView adClientView) {
		super(AdNetwork.INNERACTIVE);
		this.adClientView = adClientView;
	}

	/**
	 * Runs the received-ad path, which for an interstitial reports the impression without
	 * consulting switchAd, then shows the ad right away. Real and default loads share this method,
	 * so they count the same.
	 */
	private void onInterstitialAdLoaded(InneractiveInterstitialView interstitialView) {
		onReceivedAd(adClientView);
		interstitialView.showAd();
	}

	@Override
	public void inneractiveInterstitialClicked(InneractiveInterstitialView interstitialView) {
		onShowAdScreen(adClientView);
	}

	@Override
	public void inneractiveInterstitialDismissed(InneractiveInterstitialView interstitialView) {
	}

	@Override
	public void inneractiveInterstitialFailed(InneractiveInterstitialView interstitialView, InneractiveAdView.InneractiveErrorCode errorCode) {
		onFailedToReceiveAd(adClientView, errorCode == null ? null : errorCode.toString());
	}

	@Override
	public void inneractiveInterstitialLoaded(InneractiveInterstitialView interstitialView) {
		onInterstitialAdLoaded(interstitialView);
	}

	/**
	 * Shown and dismissed events do nothing, since the impression is already counted at load time.
	 */
	@Override
	public void inneractiveInterstitialShown(InneractiveInterstitialView interstitialView) {
	}

	@Override
	public void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView interstitialView) {
		onInterstitialAdLoaded(interstitialView);
	}

	@Override
	public void inneractiveAdWillOpenExternalApp(InneractiveAdView view) {
	}

	@Override
	public void inneractiveInternalBrowserDismissed(InneractiveAdView view) {
	}

}
