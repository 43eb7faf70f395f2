/*
 * Connects WapStart's Plus1 SDK to the banner contract. The constructor parses the configured
 * application id as an int. getProvidedView creates a Plus1BannerView with top animation enabled
 * and builds a request carrying that id. It then creates an asker that loads into the view and
 * registers a single client listener for both download and view-state events. Finally it starts
 * the asker once and wraps the view.
 */
package com.nordenor.android.sdk.networks.adapters;

import android.content.Context;

import com.nordenor.android.sdk.listeners.ClientWapStartListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.AdvertisingNetworkParameter;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.ViewWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import ru.wapstart.plus1.sdk.Plus1BannerAsker;
import ru.wapstart.plus1.sdk.Plus1BannerRequest;
import ru.wapstart.plus1.sdk.Plus1BannerView;

/**
 * The <code>WapStartSupport</code> class
 * provides creation of <code>Plus1BannerView</code> which is used
 * to show ads from <code>WapStart</code> AdNetwork.
 *
 */
public class WapStartSupport extends AbstractAdNetworkSupport {

    private final int applicationId;

	public WapStartSupport(JSONObject adNetworkParams) throws JSONException{
		super();
		// Integer.parseInt throws NumberFormatException, not JSONException, when the value is not
		// a decimal int such as "1234". A malformed id therefore fails here at construction rather
		// than at ad time.
		this.applicationId = Integer.parseInt(getAdNetworkParameter(adNetworkParams, AdvertisingNetworkParameter.APPLICATION_ID));
	}
	
	@Override
	public ViewWrapper getProvidedView(Context context, AdType adType, AbstractAdClientView adClientView, boolean isInEditMode) {
		Plus1BannerView adView = new Plus1BannerView(context);
		Plus1BannerAsker bannerAsker = 
			new Plus1BannerAsker(Plus1BannerRequest.create()
			.setApplicationId(applicationId), adView.enableAnimationFromTop());
		
		ClientWapStartListener clientListener = new ClientWapStartListener(adClientView);
		bannerAsker.setDownloadListener(clientListener);
		// The same listener object receives both callback kinds, so download and view-state events
		// reach the same client view.
		bannerAsker.setViewStateListener(clientListener);
		
		bannerAsker.startOnce();
		return new ViewWrapper(adView);
	}

}
