package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class ClientAdMobInterstitialListener extends AdListener{
	
	/**
	 * AbstractListener is abstract and this class already extends AdListener, so an empty
	 * anonymous subclass is used as the delegate.
	 */
	private final AbstractListener delegate = new AbstractListener(AdNetwork.AD_MOB){};
	private final AbstractAdClientView adClientView;
	private final InterstitialAd interstitial;
	
	public ClientAdMobInterstitialListener(AbstractAdClientView adClientView, InterstitialAd interstitial){
		this.adClientView = adClientView;
		this.interstitial = interstitial;
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		// The numeric error code becomes the reported message, for example "Error: 3".
		delegate.onFailedToReceiveAd(adClientView, "Error: " + errorCode);
	}

	@Override
	public void onAdLoaded() {
    //method is called when an ad is received; the interstitial ad is shown right away
		interstitial.show();
	}
	
	@Override
	public void onAdOpened() {
    //method is called when an ad is received and an interstitial ad is being shown
		delegate.onReceivedAd(adClientView);
	}
	
	@Override
	public void onAdLeftApplication() {
		//method is called when the user touches the ad and he receives the ad response
		delegate.onShowAdScreen(adClientView);
	}

}
