/*
 * Connects the vServ ad network to the SDK's banner-view contract. The constructor reads a zone id
 * from the network's JSON parameters. getProvidedView builds a VservView, registers that id with a
 * VservAdManager under the "appId" key, and attaches a VservAd whose listener reports back to the
 * client view. It then starts the request and returns the view in a ViewWrapper.
 */
package com.nordenor.android.sdk.networks.adapters;

import android.app.Activity;
import android.content.Context;

import com.nordenor.android.sdk.listeners.ClientVserveListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.AdvertisingNetworkParameter;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.ViewWrapper;
import com.nordenor.android.sdk.view.VservView;

import java.util.Hashtable;

import mobi.vserv.android.inappadengine.VservAd;
import mobi.vserv.android.inappadengine.VservAdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>VservSupport</code> class
 * provides creation of <code>VservView</code> which is used
 * to show ads from <code>vServ</code> AdNetwork.
 *
 */
public class VservSupport extends AbstractAdNetworkSupport {

	private final String zoneId;

	public VservSupport(JSONObject adNetworkParams) throws JSONException{
		super();
		this.zoneId = getAdNetworkParameter(adNetworkParams, AdvertisingNetworkParameter.ZONE_ID);
	}
	
	@Override
	public ViewWrapper getProvidedView(Context context, AdType adType, AbstractAdClientView adClientView, boolean isInEditMode) {
		VservView adView = new VservView(context);

		Hashtable<String, String> vservSettings = new Hashtable<String, String>();
		vservSettings.put("appId", zoneId);   

		// The cast requires the context to be an Activity; any other Context fails here with
		// ClassCastException. The manager reference is discarded, so only the act of constructing
		// it with these settings matters.
		new VservAdManager((Activity) context, vservSettings);   
		VservAd ad = new VservAd(new ClientVserveListener(adClientView));
		adView.setAd(ad); 
		ad.requestAd();
		return new ViewWrapper(adView);
	}
}
