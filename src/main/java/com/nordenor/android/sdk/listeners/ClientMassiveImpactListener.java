/*
 * Forwards Massive Impact callbacks to the shared flow. OnAdLoad does nothing; the impression path
 * starts only from OnAdDownloaded, so a load that never finishes downloading counts nothing. A
 * failed load starts the retry path with no message, and a click starts a click sync.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.massiveimpact.listener.IMiAdViewListener;

import massiveimpact.android.sdk.AdResponse;

public class ClientMassiveImpactListener extends AbstractListener implements IMiAdViewListener {

    private final AbstractAdClientView adClientView;

    public ClientMassiveImpactListener(AbstractAdClientView adClientView) {
        super(AdNetwork.MASSIVE_IMPACT);
        this.adClientView = adClientView;
    }

    @Override
    public void OnAdLoad(AdResponse response) {

    }

    @Override
    public void OnAdLoadFailed(AdResponse response) {
        onFailedToReceiveAd(adClientView);
    }

    @Override
    public void OnAdDownloaded(AdResponse response) {
        onReceivedAd(adClientView);
    }

    @Override
    public void onAdClicked(AdResponse response) {
        onShowAdScreen(adClientView);
    }

}
