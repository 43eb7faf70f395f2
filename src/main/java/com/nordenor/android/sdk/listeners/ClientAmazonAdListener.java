/*
 * Bridges Amazon ad callbacks to the shared listener flow. On load, an interstitial is shown at
 * once, and the received-ad path then runs for both kinds. A failed load passes the AdError
 * message to the view, logging it first when logging is on.
 */
package com.nordenor.android.sdk.listeners;

import android.util.Log;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.InterstitialAd;

public class ClientAmazonAdListener extends AbstractListener implements AdListener {
	
	private static final String LOG_TAG = ClientAmazonAdListener.class.getSimpleName();
	
	private final AbstractAdClientView adClientView;
	private final boolean logging;
	
	public ClientAmazonAdListener(AbstractAdClientView adClientView, boolean logging){
		super(AdNetwork.AMAZON);
		this.adClientView = adClientView;
		this.logging = logging;
	}
	

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) {
		if(ad instanceof InterstitialAd){
			((InterstitialAd)ad).showAd();
		}
		onReceivedAd(adClientView);
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError e) {
		if(logging){
			Log.d(LOG_TAG, e.getMessage());
		}
		onFailedToReceiveAd(adClientView, e.getMessage());
	}

	/**
	 * Expand only writes an info log, and collapse and dismiss do nothing. No method here calls
	 * onShowAdScreen, so clicks are never synchronised through this listener.
	 */
	@Override
	public void onAdExpanded(Ad ad) {
		Log.i("XXX", "onAdExpanded");
	}

	@Override
	public void onAdCollapsed(Ad ad) {
	}

	@Override
	public void onAdDismissed(Ad ad) {
	}

}
