/*
 * Background IntentService that handles two kinds of intents. If an intent parses as a
 * CheckInstallAction, it shows a popup activity when the downloaded APK still exists, was
 * downloaded less than a day ago, and that package version is not installed. Otherwise it reads
 * the ad server URL, an ImpressionsTrackingBean and a SynchronizationType from the extras. It
 * pings the ad server's impression or click image URL built from the bean, then pings the bean's
 * own beacon URLs. All HTTP requests go through one lazily created static client with two-second
 * timeouts.
 */
package com.nordenor.android.sdk.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.nordenor.android.sdk.Util;
import com.nordenor.android.sdk.install.CheckInstallAction;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.SynchronizationType;
import com.nordenor.android.sdk.view.AbstractAdClientView;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Perform ping requests to  servers
 *
 */
public class AdClientSynchronizer extends IntentService {

	/**
	 * The arguments fill the slots in order: base URL, banner, placement, campaign, country, hash,
	 * current time in milliseconds and signature. The impression format adds the aggregated count
	 * as i.
	 */
	private final static String CLICK_BEACON_IMG = "%s/click.gif?b=%s&p=%s&c=%s&l=%s&h=%s&t=%s&s=%s";
	private final static String BEACON_IMG = "%s/impression.gif?b=%s&p=%s&c=%s&l=%s&h=%s&t=%s&s=%s&i=%s";
	private static final int DEFAULT_HTTP_TIMEOUT = 2000;
	/**
	 * 86,400,000 ms, which fits in an int.
	 */
	private static final int DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it is shared by every intent this process handles. onHandleIntent calls run one
	 * at a time on the service's worker thread.
	 */
	private static HttpClient httpclient;

	public AdClientSynchronizer() {
		super("AdClientSynchronizerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final CheckInstallAction checkInstall = CheckInstallAction.parse(intent);

		if (checkInstall != null) {
			if (checkInstall.apkFile.isFile()
					&& System.currentTimeMillis() < checkInstall.downloadTime + DAY_IN_MILLIS
					&& !Util.isPackageInstalled(this, checkInstall.packageName, checkInstall.versionCode)) {
				this.startActivity(checkInstall.getPopupActivityIntent(this));
			}
		} else {
			String adServerUrl = String.valueOf(intent.getExtras().get(ParamsType.AD_SERVER_URL.getUrlField()));
			ImpressionsTrackingBean syncData = (ImpressionsTrackingBean) intent.getExtras().get("syncData");
			if (adServerUrl == null || syncData == null) {
				Log.d("AdClientSDK", "Can't find parameters. Aborting synchronization...");
				return;
			}
			Log.d("AdClientSDK", "Synchronization intent received...");
			try {
				// If the syncType extra is absent, the switch in syncTarget or getBeacons throws
				// NullPointerException. The outer catch logs it, and no beacons are sent.
				SynchronizationType syncType = (SynchronizationType) intent.getExtras().get("syncType");
				// The server named by the bean takes precedence over the URL in the intent. The
				// target ping needs valid data, but the beacons are always sent, also when the
				// target ping fails.
				if (syncData.isValid()) {
					try {
						syncTarget(syncType, syncData, syncData.getServer() != null ? syncData.getServer() : adServerUrl );
					} catch (IOException e) {
						Log.e("AdClientSDK", "Synchronization has failed", e);
					}
				}
				syncBeacons(syncType, syncData);
			} catch (Exception e) {
				Log.e("AdClientSDK", "Synchronization has failed", e);
			}
			Log.d("AdClientSDK", "Done.");
		}
	}

	public void onCreate() {
		super.onCreate();
		Log.d("AdClientSDK", "Synchronizing service started...");
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d("AdClientSDK", "Synchronizing service stopped...");
	}

	private void syncTarget(SynchronizationType type, ImpressionsTrackingBean bean, String adServerUrl) throws IOException {
		String url;
		switch (type) {
		case IMPRESSION_SYN:
			Log.d("AdClientSDK", "Synchronizing impression event.");
			// The i parameter carries the bean's aggregated count plus one; for example, 2
			// aggregated impressions gives i=3.
			url = String.format(BEACON_IMG, Util.getBaseUrl(adServerUrl, false), bean.getBannerId(), bean.getPlacementId(), bean.getCampaignId(), bean.getCountry(), bean.getHash(), System.currentTimeMillis(), bean.getSignature(), bean.getAggregatedImpressions() + 1);
			Log.d("AdClientSDK", Util.concatenate(" ", "Requesting", url, "; Aggregated count:", (bean.getAggregatedImpressions() + 1)));
			ping(url);
			break;
		case CLICK_SYN:
			Log.d("AdClientSDK", "Synchronizing click event.");
			url = String.format(CLICK_BEACON_IMG, Util.getBaseUrl(adServerUrl, false), bean.getBannerId(), bean.getPlacementId(), bean.getCampaignId(), bean.getCountry(), bean.getHash(), System.currentTimeMillis(), bean.getSignature());
			Log.d("AdClientSDK", "Requesting "+url);
			ping(url);
			break;
		case IMPRESSION_BEACONS_SYN:
			// No target ping is sent for this type; only the bean's impression beacons go out,
			// through syncBeacons.
			break;
		default:
			// Reached only for SynchronizationType values not listed above. It logs and pings
			// nothing.
			Log.e("AdClientSDK", "Unknown synchronization type received.");
		}
	}

	private void syncBeacons(SynchronizationType type, ImpressionsTrackingBean bean) throws IOException {
		String[] beacons = getBeacons(type, bean);
		// A null array means there is nothing to ping. An IOException from one beacon ends the
		// loop, so the beacons after it are not sent, and it propagates to the caller's catch.
		if (beacons != null) {
			for (String beacon : beacons) {
				Log.d("AdClientSDK", "Requesting " + beacon);
				ping(beacon);
			}
		}
	}

	/**
	 * IMPRESSION_SYN and IMPRESSION_BEACONS_SYN both take the impression list, and CLICK_SYN takes
	 * the click list. Any other type yields null.
	 */
	private String[] getBeacons(SynchronizationType type, ImpressionsTrackingBean bean) {
		String[] beacons = null;
		switch (type) {
		case IMPRESSION_SYN:
			beacons = bean.getImpressionBeacons();
			break;
		case CLICK_SYN:
			beacons = bean.getClickBeacons();
			break;
		case IMPRESSION_BEACONS_SYN:
			beacons = bean.getImpressionBeacons();
			break;
		}
		return beacons;
	}

	/**
	 * The client is built on the first ping only. The user agent is applied only if
	 * AbstractAdClientView.USER_AGENT is non-null at that moment, and later changes to it never
	 * reach the client.
	 */
	private void ping(final String url) throws IOException {
		if (httpclient == null) {
			HttpParams httpParams = new BasicHttpParams();
			// The connect timeout and the socket read timeout are each 2000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_HTTP_TIMEOUT);
			httpclient = new DefaultHttpClient(httpParams);
			String userAgent = AbstractAdClientView.USER_AGENT;
			if (userAgent != null) {
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			}

		}

		// The response handler consumes the response. An HTTP error status is only logged and
		// never thrown, so only I/O failures stop syncBeacons' loop.
		httpclient.execute(new HttpGet(url), new ResponseHandler<Void>() {

			@Override
			public Void handleResponse(HttpResponse response)
					throws IOException {
				final int statusCode = response.getStatusLine().getStatusCode();
				// HTTP_BAD_REQUEST is 400, so every 4xx and 5xx status is logged.
				if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					Log.d("AdClientSDK", "Error " + statusCode + " requesting " + url);
				}
				return null;
			}
		});
	}
}
