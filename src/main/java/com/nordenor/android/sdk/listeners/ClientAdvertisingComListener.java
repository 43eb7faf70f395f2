/*
 * Routes Adtech banner callbacks into the shared listener flow for ADVERTISING_COM. Success starts
 * the received-ad path, and failure starts the retry path with no error message. Leaving the app
 * and a resize are both treated as clicks that start a click sync.
 */
package com.nordenor.android.sdk.listeners;

import android.view.ViewGroup;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.adtech.mobilesdk.view.AdtechBannerViewCallback;

public class ClientAdvertisingComListener extends AbstractListener implements AdtechBannerViewCallback {

    private final AbstractAdClientView adClientView;

    public ClientAdvertisingComListener(AbstractAdClientView adClientView) {
        super(AdNetwork.ADVERTISING_COM);
        this.adClientView = adClientView;
    }

    @Override
    public void onAdLeave() {
        onShowAdScreen(adClientView);
    }

    /**
     * Suspend, resume and default-ad events are not reported.
     */
    @Override
    public void onAdSuspend() {
    }

    @Override
    public void onAdResume() {
    }

    @Override
    public void onAdResize(ViewGroup.LayoutParams params) {
        onShowAdScreen(adClientView);
    }

    @Override
    public void onAdDefault() {
    }

    @Override
    public void onAdSuccess() {
        onReceivedAd(adClientView);
    }

    @Override
    public void onAdFailure() {
        onFailedToReceiveAd(adClientView);
    }

}
