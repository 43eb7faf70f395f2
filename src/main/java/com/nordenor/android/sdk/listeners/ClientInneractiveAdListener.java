/*
 * Maps Inneractive banner callbacks onto the shared listener flow. A real banner load and a
 * default banner load both start the received-ad path, so a default banner also counts as an
 * impression. A failure passes the error code's text, or null, which skips error reporting. A
 * click starts a click sync.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.inneractive.api.ads.sdk.InneractiveAdView;

public class ClientInneractiveAdListener extends AbstractListener implements InneractiveAdView.InneractiveBannerAdListener {

	private final AbstractAdClientView adClientView;

	public ClientInneractiveAdListener(AbstractAdClientView adClientView) {
		super(AdNetwork.INNERACTIVE);
		this.adClientView = adClientView;
	}

	@Override
	public void inneractiveBannerClicked(InneractiveAdView view) {
		onShowAdScreen(adClientView);
	}

	@Override
	public void inneractiveBannerCollapsed(InneractiveAdView view) {
	}

	@Override
	public void inneractiveBannerExpanded(InneractiveAdView view) {
	}

	@Override
	public void inneractiveBannerFailed(InneractiveAdView view, InneractiveAdView.InneractiveErrorCode errorCode) {
		onFailedToReceiveAd(adClientView, errorCode == null ? null : errorCode.toString());
	}

	@Override
	public void inneractiveBannerLoaded(InneractiveAdView view) {
		onReceivedAd(adClientView);
	}

	@Override
	public void inneractiveDefaultBannerLoaded(InneractiveAdView view) {
		onReceivedAd(adClientView);
	}

	/**
	 * Opening an external app, closing the internal browser, expanding, collapsing and resizing
	 * are not reported.
	 */
	@Override
	public void inneractiveAdWillOpenExternalApp(InneractiveAdView view) {
	}

	@Override
	public void inneractiveInternalBrowserDismissed(InneractiveAdView view) {
	}

	@Override
	public void inneractiveBannerResized(InneractiveAdView ref) {
	}
}
