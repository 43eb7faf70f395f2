/*
 * Passes Vdopia banner callbacks for one view to AbstractListener as a received ad, a failure
 * reason or a shown screen. Dismissing and leaving the application are ignored.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.vdopia.ads.lw.LVDOAd;
import com.vdopia.ads.lw.LVDOAdListener;
import com.vdopia.ads.lw.LVDOAdRequest;

public class ClientVdopiaAdViewListener extends AbstractListener implements LVDOAdListener {

    private final AbstractAdClientView adClientView;

    public ClientVdopiaAdViewListener(AbstractAdClientView adClientView) {
        super(AdNetwork.VDOPIA);
        this.adClientView = adClientView;
    }

    @Override
	public void onReceiveAd(LVDOAd ad) {
    	onReceivedAd(adClientView);
	}

	@Override
	public void onFailedToReceiveAd(LVDOAd ad, LVDOAdRequest.LVDOErrorCode errorCode) {
		// This call resolves to the inherited (view, String) overload, not back to this method, so
		// nothing recurses. A null error code becomes a null reason.
		onFailedToReceiveAd(adClientView, errorCode == null ? null : errorCode.toString());
	}

	@Override
	public void onPresentScreen(LVDOAd ad) {
		onShowAdScreen(adClientView);
	}

	@Override
	public void onDismissScreen(LVDOAd ad) {
		// we do not need to override that
	}

	@Override
	public void onLeaveApplication(LVDOAd ad) {
		// we do not need to override that
	}

}
