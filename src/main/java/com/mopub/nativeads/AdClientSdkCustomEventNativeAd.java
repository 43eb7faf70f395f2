/*
 * Connects MoPub's custom-event native loading to the AdClient SDK. loadNativeAd checks two server
 * extras, builds a ParamsType configuration from them and hands it to the nested
 * AdClientSdkStaticNativeAd, which starts the request through an AdClientNativeAdsManager and acts
 * as that manager's listener. Success reaches the MoPub listener from onLoadingAd, and only once
 * the SDK ad reports itself loaded; that ad is then kept for prepare, clear and destroy. Missing
 * or empty extras fail at once with a configuration error.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.nordenor.android.sdk.nativeads.AdClientNativeAd;
import com.nordenor.android.sdk.nativeads.AdClientNativeAdsManager;
import com.nordenor.android.sdk.nativeads.ClientNativeAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;

import java.util.HashMap;
import java.util.Map;

public class AdClientSdkCustomEventNativeAd extends CustomEventNative {

    /**
     * Keys looked up in serverExtras; both must map to non-empty strings before any SDK work
     * starts.
     */
    private static final String PLACEMENT_KEY = "placementKey";
    private static final String ADSERVER_URL = "adServerUrl";

    /**
     * Overwritten from serverExtras on every valid load.
     */
    private String placementKey;
    private String adServerUrl;

    @Override
    protected void loadNativeAd(@NonNull final Context context,
                                @NonNull final CustomEventNativeListener customEventNativeListener,
                                @NonNull final Map<String, Object> localExtras,
                                @NonNull final Map<String, String> serverExtras) {

        if (extrasAreValid(serverExtras)) {
            placementKey = serverExtras.get(PLACEMENT_KEY);
            adServerUrl = serverExtras.get(ADSERVER_URL);

            // This map is passed unchanged through AdClientSdkStaticNativeAd into the
            // AdClientNativeAdsManager constructor.
            HashMap<ParamsType, Object> configuration = new HashMap<>();
            configuration.put(ParamsType.AD_PLACEMENT_KEY, placementKey);
            configuration.put(ParamsType.ADTYPE, AdType.NATIVE_AD);
            configuration.put(ParamsType.AD_SERVER_URL, adServerUrl);

            // The MoPub listener is handed down so the nested ad can report the outcome
            // asynchronously from its SDK callbacks.
            AdClientSdkStaticNativeAd adClientSdkStaticNativeAd = new AdClientSdkStaticNativeAd(context, configuration, customEventNativeListener);
            adClientSdkStaticNativeAd.load();
        } else {
            // Reached when either key is absent or empty, for example a placementKey of "abc" with
            // no adServerUrl.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * True only when both values are non-null and at least one character long; null and "" both
     * fail.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        String placementKey = serverExtras.get(PLACEMENT_KEY);
        String adServerUrl = serverExtras.get(ADSERVER_URL);
        return (placementKey != null && placementKey.length() > 0)
                && (adServerUrl != null && adServerUrl.length() > 0);
    }

    /**
     * Serves as the ad object MoPub renders and as the SDK's callback listener, so SDK events turn
     * directly into MoPub notifications.
     */
    public static class AdClientSdkStaticNativeAd extends BaseNativeAd implements ClientNativeAdListener {

        private Context context;
        private HashMap<ParamsType, Object> configuration;
        private CustomEventNativeListener customEventNativeListener;
        /**
         * Null until onLoadingAd sees a loaded ad, and null again after destroy; prepare, clear
         * and destroy do nothing while it is null.
         */
        private AdClientNativeAd adClientNativeAd;

        public AdClientSdkStaticNativeAd(final Context context,
                                         final HashMap<ParamsType, Object> configuration,
                                         final CustomEventNativeListener customEventNativeListener) {
            this.context = context;
            this.configuration = configuration;
            this.customEventNativeListener = customEventNativeListener;
        }

        private void load() {
            AdClientNativeAdsManager adClientNativeAdsManager =
                    new AdClientNativeAdsManager(context, configuration, null);
            // Registers this object as the callback target, so results arrive later through the
            // listener methods below.
            adClientNativeAdsManager.loadNativeAd(this);
        }

        @Override
        public void onReceivedAd(AdClientNativeAd ad) {
            notifyAdImpressed();
        }

        @Override
        public void onFailedToReceiveAd(AdClientNativeAd ad) {
            // Every SDK failure is reported as no fill, whatever its cause.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
        }

        @Override

        public void onClickedAd(AdClientNativeAd ad) {
            notifyAdClicked();
        }

        @Override
        public void onLoadingAd(AdClientNativeAd ad, String adType) {
            // Storing the ad before notifying means getAdClientNativeAd is non-null by the time
            // MoPub hands this ad to a renderer.
            if (ad.isAdLoaded()) {
                adClientNativeAd = ad;
                customEventNativeListener.onNativeAdLoaded(this);
            }
        }

        public AdClientNativeAd getAdClientNativeAd() {
            return adClientNativeAd;
        }

        @Override
        public void prepare(@NonNull View view) {
            if (adClientNativeAd != null) {
                adClientNativeAd.prepareView(view);
            }
        }

        @Override
        public void clear(@NonNull View view) {
            if (adClientNativeAd != null) {
                adClientNativeAd.clear(view);
            }
        }

        @Override
        public void destroy() {
            if (adClientNativeAd != null) {
                adClientNativeAd.destroy();
                // Clearing the reference makes a second destroy a no-op and keeps prepare and
                // clear away from a destroyed ad.
                adClientNativeAd = null;
            }
        }
    }
}
