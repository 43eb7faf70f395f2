/*
 * Connects BrightRoll ad callbacks to the shared listener flow. A fetched ad is shown at once. The
 * received-ad path runs only when an impression is reported, so a fetch alone counts nothing.
 * Clicks start a click sync, and the activity given at construction is handed back to the SDK when
 * requested.
 */
package com.nordenor.android.sdk.listeners;

import android.app.Activity;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.brightroll.androidsdk.AsyncHttpRequest;

import java.lang.reflect.Field;

public class ClientBrightRollListener extends AbstractListener implements AdDelegate {

	private final Activity activity;
	private final AbstractAdClientView adClientView;

	public ClientBrightRollListener(Activity activity, AbstractAdClientView adClientView) {
		super(AdNetwork.BRIGHT_ROLL);
		this.activity = activity;
		this.adClientView = adClientView;
	}

	@Override
	public void adFetched(Ad ad) {
		ad.show();
	}

	@Override
	public void adFetchFailed(Ad ad) {
		onFailedToReceiveAd(adClientView, getResponseContent(ad));
	}

	@Override
	public void adDismissed(Ad ad) {
	}

	@Override
	public Activity getAdActivity() {
		return this.activity;
	}

	@Override
	public void adDidClick() {
		onShowAdScreen(adClientView);
	}

	@Override
	public void adDidImpression() {
		/* starts impression synchronization */
		onReceivedAd(adClientView);
	}

	@Override
	public void adDidCompletion() {
	}

	@Override
	public void adDidFirstQuartile() {
	}

	@Override
	public void adDidMidpoint() {
	}

	@Override
	public void adDidThirdQuartile() {
	}

	/**
	 * Reads the Ad's private request field by reflection and returns its response text. Any
	 * failure, such as a missing field or a null request, is swallowed and yields null, which
	 * makes onFailedToReceiveAd skip reportError.
	 */
	private static String getResponseContent(Ad ad) {
		String responseContent = null;
		try {
			Class<?> clazz = ad.getClass();
			Field field = clazz.getDeclaredField("request");
			field.setAccessible(true);
			AsyncHttpRequest asyncHttpRequest = (AsyncHttpRequest) field.get(ad);
			responseContent = asyncHttpRequest.getResponseContent();
		} catch (Exception ignored) {
		}
		return responseContent;
	}

}
