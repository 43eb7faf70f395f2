/*
 * Implements no SDK interface, so onAdLoaded and onAdFailedToLoad must be called directly. Loading
 * shows the ad through ShowAdManagerSDK with the stored publisher id and then reports it received.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.cydersoft.sdk.ShowAdManagerSDK;

public class ClientVideMobListener extends AbstractListener {
    
    private final AbstractAdClientView adClientView;
    
    public final String publisherId;
    
    public ClientVideMobListener(String publisherId, AbstractAdClientView adClientView) {
        super(AdNetwork.VIDE_MOB);
        this.publisherId = publisherId;
        this.adClientView = adClientView;
    }
    
    public void onAdLoaded() {
        ShowAdManagerSDK.displayAd(adClientView.getContext(), publisherId, null);
        onReceivedAd(adClientView);
    }
    
    public void onAdFailedToLoad(String errorMessage) {
        // Example: the message "timeout" with a wait of 3000 gives "timeout Ad could be shown in
        // 3000 ms".
        onFailedToReceiveAd(adClientView, (errorMessage +
                " Ad could be shown in " + ShowAdManagerSDK.whenAdCouldBeShown(adClientView.getContext()) + " ms"));
    }
    
}
