/*
 * Connects YOC's MAST ad view for both banners and interstitials, and points every request at the
 * fixed YOC ad server. The constructor parses the site and zone ids as ints. The banner path sizes
 * both the request and the layout from the AdType. It registers one listener for download and
 * activity events, sets the update time to 0 and loads. The interstitial path lays the view out
 * through MASTUtil and loads. It attaches only a download listener and exposes the ad's WebView to
 * the wrapper.
 */
package com.nordenor.android.sdk.networks.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.MASTAdView.MASTAdView;
import com.nordenor.android.sdk.listeners.ClientYOCDListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.AdvertisingNetworkParameter;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.InterstitialWrapper;
import com.nordenor.android.sdk.view.ViewWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>YOCSupport</code> class
 * provides creation of <code>MASTAdView</code> which is used
 * to show ads from <code>YOC</code> AdNetwork.
 *
 */
public class YOCSupport extends AbstractAdNetworkSupport {
	
	private static final String YOC_AD_SERVER_URL = "http://ads.mo.yoc-adserver.com/ad";
	
	private final int siteId;
	private final int zoneId;
	
	public YOCSupport(JSONObject adNetworkParams) throws JSONException{
		super();
		// Both ids go through Integer.parseInt, so a non-integer value throws
		// NumberFormatException during construction.
		this.siteId = Integer.parseInt(getAdNetworkParameter(adNetworkParams, AdvertisingNetworkParameter.SITE_ID));
		this.zoneId = Integer.parseInt(getAdNetworkParameter(adNetworkParams, AdvertisingNetworkParameter.ZONE_ID));
	}
	
	@Override
	public ViewWrapper getProvidedView(final Context context, AdType adType, AbstractAdClientView adClientView, boolean isInEditMode) {
		MASTAdView adView = new MASTAdView(context, siteId, zoneId);
		adView.getAdRequest().setProperty("ad_server_url", YOC_AD_SERVER_URL);
		// The width and height sent to the server are the same values used for the view's layout
		// params, so the ad is requested at the size the view will occupy.
		adView.getAdRequest().setProperty("size_x", adType.getWidth());
		adView.getAdRequest().setProperty("size_y", adType.getHeight());
		
		adView.setLayoutParams(new ViewGroup.LayoutParams(adType.getWidth(), adType.getHeight()));
		
		ClientYOCDListener clickDetector = new ClientYOCDListener(adClientView);
		adView.getAdDelegate().setAdDownloadHandler(clickDetector);
		// One listener object handles both download and activity events for the banner.
		adView.getAdDelegate().setAdActivityEventHandler(clickDetector);
		adView.setUpdateTime(0);
		
		adView.update();
		
		return new ViewWrapper(adView);
	}
	
	@Override
	public InterstitialWrapper getProvidedInterstitial(final Context context, AbstractAdClientView adClientView) {
		final MASTAdView result = new MASTAdView(context, siteId, zoneId);
		// The interstitial request sets no size_x or size_y; its dimensions come only from
		// MASTUtil.setAdLayoutParams.
		result.getAdRequest().setProperty("ad_server_url", YOC_AD_SERVER_URL);
		
		MASTUtil.setAdLayoutParams(context, result);
		result.update();
		// Unlike the banner path, no activity-event handler is registered here.
		result.getAdDelegate().setAdDownloadHandler(new ClientYOCDListener(adClientView));
		
		return new InterstitialWrapper(result) {
			@Override
			protected WebView getWebView() {
				return result.getAdWebView();
			}
		};
	}

}
