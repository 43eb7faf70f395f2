/*
 * Forwards Cauly callbacks to the shared flow for CAULY. A received ad starts the received-ad
 * path. Any failure, banner or interstitial alike, starts the retry path with no message.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.cauly.android.ad.AdListener;

public class ClientCoulyListener extends AbstractListener implements AdListener{

	private final AbstractAdClientView adClientView;

	
	public ClientCoulyListener(AbstractAdClientView adClientView) {
		super(AdNetwork.CAULY);
		this.adClientView = adClientView;
	}
	
	@Override
	public void onReceiveAd() {
		onReceivedAd(adClientView);
	}

	@Override
	public void onFailedToReceiveAd(boolean isInterstitial) {
		onFailedToReceiveAd(adClientView);
	}

	@Override
	public void onCloseInterstitialAd() {
	}

}
