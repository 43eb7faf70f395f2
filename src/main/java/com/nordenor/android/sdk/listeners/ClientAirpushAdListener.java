package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.velraria.info.AdConfig;
import com.velraria.info.AdListener;

import java.lang.ref.WeakReference;

public class ClientAirpushAdListener extends AbstractListener implements AdListener{

	/**
	 * Held weakly so this listener does not keep the view alive. Once the view is collected, every
	 * event is dropped.
	 */
	private final WeakReference<AbstractAdClientView> viewReference;

	public ClientAirpushAdListener(AbstractAdClientView adClientView) {
		super(AdNetwork.AIR_PUSH);
		viewReference = new WeakReference<AbstractAdClientView>(adClientView);
	}

	@Override
	public void onAdLoadedListener() {
		onReceivedAd(false);
	}

	@Override
	public void onAdShowing() {
		onReceivedAd(true);
	}

	@Override
	public void noAdListener() {
		// A no-fill has no message of its own, so the fixed text "noAd" is reported.
		onFailedToReceiveAd("noAd");
	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdError(String message) {
		onFailedToReceiveAd(message);
	}

	@Override
	public void onIntegrationError(String message) {
		onFailedToReceiveAd(message);
	}

	@Override
	public void onAdLoadingListener() {
	}

	@Override
	public void onCloseListener() {
	}

	@Override
	public void onAdExpandedListner() {
	}

	@Override
	public void onAdClickedListener() {
		AbstractAdClientView abstractAdClientView = viewReference.get();
		if (abstractAdClientView != null) {
			onShowAdScreen(abstractAdClientView);
		}
	}

	@Override
	public void onAdCached(AdConfig.AdType adType) {
	}
	
	private void onReceivedAd(boolean isInterstitial){
		AbstractAdClientView abstractAdClientView = viewReference.get();
		// Events whose banner/interstitial kind differs from the view's kind are ignored and keep
		// the listener registered, so an interstitial still hears its show event after the load
		// event. Each view counts one impression, either on load or on show. Once the view is
		// gone, any success unregisters and is dropped by onReceivedAd.
		if (abstractAdClientView == null || abstractAdClientView.isInterstitial() == isInterstitial) {
			AdConfig.setAdListener(null);
			onReceivedAd(abstractAdClientView);
		}
	}
	
	private void onFailedToReceiveAd(String msg){
		AdConfig.setAdListener(null);
		AbstractAdClientView abstractAdClientView = viewReference.get();
		if (abstractAdClientView != null) {
			onFailedToReceiveAd(abstractAdClientView, msg);
		}
	}

}
