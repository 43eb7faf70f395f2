/*
 * Adapts a third-party interstitial into MoPub's custom interstitial lifecycle. loadInterstitial
 * checks two server extras, builds an AdClientInterstitial of type INTERSTITIAL with a refresh
 * interval of 0, registers this adapter and starts a load. Any exception raised along the way is
 * reported as INTERNAL_ERROR and logged. A loaded ad is signalled from onLoadingAd once isAdLoaded
 * is true, not from onReceivedAd. showInterstitial displays the ad only if it is loaded, and close
 * and ad-screen events map to dismissed and clicked.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import com.nordenor.android.sdk.listeners.ClientAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientInterstitial;

import java.util.HashMap;
import java.util.Map;

public class AdClientSdkInterstitial extends CustomEventInterstitial implements ClientAdListener {

    private final static String PLACEMENT_KEY = "placementKey";
    private final static String ADSERVER_URL = "adServerUrl";
    private static final String TAG = AdClientSdkInterstitial.class.getSimpleName();


    private CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener;
    private AdClientInterstitial adClientInterstitial;

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {


        this.customEventInterstitialListener = customEventInterstitialListener;

        // The try covers validation, building and loading, so an exception from any of them
        // becomes an INTERNAL_ERROR failure instead of leaving the method. A null serverExtras,
        // for example, throws NullPointerException inside extrasAreValid and ends up here.
        try {

            if (extrasAreValid(serverExtras)) {

                final String placementKey = serverExtras.get(PLACEMENT_KEY);
                final String adServerUrl = serverExtras.get(ADSERVER_URL);
                this.adClientInterstitial = buildAdClientSdkInterstitial(context, placementKey, adServerUrl);
                this.adClientInterstitial.addClientAdListener(this);
                this.adClientInterstitial.load();

            } else {

                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }

        } catch (Exception e) {

            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            // getMessage can be null, so a fixed fallback text is logged together with the
            // exception.
            final String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown Error";
            Log.e(TAG, errorMessage, e);
        }

    }

    @Override
    protected void showInterstitial() {

        // A null field, which means never built or already invalidated, and a not-yet-loaded ad
        // both end in NO_FILL instead of a show.
        if (adClientInterstitial != null && adClientInterstitial.isAdLoaded()) {
            adClientInterstitial.show();
            // Shown is reported right after show() returns, not from an SDK callback.
            customEventInterstitialListener.onInterstitialShown();

        } else {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override
    protected void onInvalidate() {
        // Nulling the field makes any later showInterstitial call report NO_FILL.
        if (adClientInterstitial != null) {
            adClientInterstitial.destroy();
            adClientInterstitial = null;
        }
    }

    public AdClientInterstitial buildAdClientSdkInterstitial(Context context,
                                                             final String placementKey,
                                                             final String adServerUrl) {

        AdClientInterstitial adClientInterstitial = new AdClientInterstitial(context);

        // Same configuration as the banner adapter, except that the ad type is fixed to
        // INTERSTITIAL.
        HashMap<ParamsType, Object> configParams = new HashMap<ParamsType, Object>();
        configParams.put(ParamsType.AD_PLACEMENT_KEY, placementKey);
        configParams.put(ParamsType.ADTYPE, AdType.INTERSTITIAL.toString());
        configParams.put(ParamsType.AD_SERVER_URL, adServerUrl);
        configParams.put(ParamsType.REFRESH_INTERVAL, 0);

        adClientInterstitial.setConfiguration(configParams);
        adClientInterstitial.setTag("MoPubMediation");

        return adClientInterstitial;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {

        final String placementKey = serverExtras.get(PLACEMENT_KEY);
        final String adServerUrl = serverExtras.get(ADSERVER_URL);
        return (placementKey != null && placementKey.length() > 0)
                && (adServerUrl != null && adServerUrl.length() > 0);
    }

    /**
     * Empty on purpose: the loaded signal comes from onLoadingAd.
     */
    @Override
    public void onReceivedAd(AbstractAdClientView abstractAdClientView) {
    }

    @Override
    public void onLoadingAd(AbstractAdClientView abstractAdClientView, String url) {

        // Loaded is reported only when the field is set and the SDK says the ad is ready. A call
        // before that point does nothing.
        if (adClientInterstitial != null) {
            if (adClientInterstitial.isAdLoaded()) {
                customEventInterstitialListener.onInterstitialLoaded();
            }
        }

    }

    @Override
    public void onFailedToReceiveAd(AbstractAdClientView abstractAdClientView) {
        // Every SDK failure is reported as SERVER_ERROR.
        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
    }

    @Override
    public void onShowAdScreen(AbstractAdClientView abstractAdClientView) {
        customEventInterstitialListener.onInterstitialClicked();
    }

    @Override
    public void onClosedAd(AbstractAdClientView abstractAdClientView) {
        // Closing the ad screen maps to MoPub's dismissed event.
        customEventInterstitialListener.onInterstitialDismissed();
    }
}
