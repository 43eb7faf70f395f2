/*
 * Adapts AdMob AdListener events to the shared handling through an anonymous AbstractListener
 * tagged AD_MOB. A load failure carries its error code as the message, a load starts the
 * received-ad path, and an opened ad counts as a click.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.google.android.gms.ads.AdListener;

public class ClientAdMobListener extends AdListener {

    /**
     * An empty anonymous subclass, since AbstractListener is abstract and this class already
     * extends AdListener.
     */
    private final AbstractListener delegate = new AbstractListener(AdNetwork.AD_MOB) {
    };
    private final AbstractAdClientView adClientView;

    public ClientAdMobListener(AbstractAdClientView adClientView) {
	this.adClientView = adClientView;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
	delegate.onFailedToReceiveAd(adClientView, "Error: " + errorCode);
    }

    @Override
    public void onAdLoaded() {
	delegate.onReceivedAd(adClientView);
    }

    @Override
    public void onAdOpened() {
	delegate.onShowAdScreen(adClientView);
    }
}
