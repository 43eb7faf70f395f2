/*
 * Adapts a third-party banner view into MoPub's custom banner flow. loadBanner checks two server
 * extras, builds an AdClientView of type BANNER_320X50 with a refresh interval of 0, registers
 * this adapter as its listener and starts a load. From then on the SDK's callbacks drive the MoPub
 * listener: a received ad is wrapped in a new wrap-content FrameLayout and passed to
 * onBannerLoaded, a failure becomes SERVER_ERROR, and an ad-screen event becomes a click. The
 * listener and view fields are set by loadBanner, so every callback assumes loadBanner ran first.
 * onInvalidate detaches and releases both views.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordenor.android.sdk.listeners.ClientAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientView;
import com.mopub.common.util.Views;

import java.util.HashMap;
import java.util.Map;

public class AdClientSdkBanner extends CustomEventBanner implements ClientAdListener {

    private final static String PLACEMENT_KEY = "placementKey";
    private final static String ADSERVER_URL = "adServerUrl";
    private CustomEventBanner.CustomEventBannerListener customEventBannerListener;
    private AdClientView adClientView;
    private FrameLayout frameLayout;

    @Override
    protected void loadBanner(Context context,
                              CustomEventBanner.CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // Stored before validation so that both the configuration-error path and all later SDK
        // callbacks report to the same listener.
        this.customEventBannerListener = customEventBannerListener;

        // Both extras must be present and non-empty. Otherwise no view is built and the load fails
        // at once with ADAPTER_CONFIGURATION_ERROR. serverExtras itself must not be null.
        if (extrasAreValid(serverExtras)) {

            final String placementKey = serverExtras.get(PLACEMENT_KEY);
            final String adServerUrl = serverExtras.get(ADSERVER_URL);

            this.adClientView = buildAdClientSdkBanner(context, placementKey, adServerUrl, AdType.BANNER_320X50);
            // The listener is registered before load() so that callbacks raised by the load reach
            // this adapter.
            this.adClientView.addClientAdListener(this);
            this.adClientView.load();

        } else {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {

        // The wrapper is detached first. Then the view is pulled out of the wrapper and its
        // listener removed, so a late callback cannot rebuild a wrapper around a destroyed view.
        if (frameLayout != null) {
            Views.removeFromParent(frameLayout);
        }


        if (adClientView != null) {
            Views.removeFromParent(adClientView);
            adClientView.removeClientAdListener();
            adClientView.destroy();
            adClientView = null;
        }
        frameLayout = null;
    }


    public AdClientView buildAdClientSdkBanner(Context context,
                                               final String placementKey,
                                               final String adServerUrl,
                                               final AdType adType) {

        AdClientView adClientBanner = new AdClientView(context);

        // The SDK reads its settings from this map keyed by ParamsType. The ad type is passed as
        // its string form, not as the enum.
        HashMap<ParamsType, Object> configParams = new HashMap<ParamsType, Object>();
        configParams.put(ParamsType.AD_PLACEMENT_KEY, placementKey);
        configParams.put(ParamsType.ADTYPE, adType.toString());
        configParams.put(ParamsType.AD_SERVER_URL, adServerUrl);
        configParams.put(ParamsType.REFRESH_INTERVAL, 0);
        adClientBanner.setConfiguration(configParams);
        adClientBanner.setTag("MoPubMediation");

        return adClientBanner;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {

        // For example, extras holding only placementKey give null for adServerUrl, so this returns
        // false.
        final String placementKey = serverExtras.get(PLACEMENT_KEY);
        final String adServerUrl = serverExtras.get(ADSERVER_URL);
        return (placementKey != null && placementKey.length() > 0)
                && (adServerUrl != null && adServerUrl.length() > 0);
    }

    @Override
    public void onReceivedAd(AbstractAdClientView abstractAdClientView) {
        // The callback's view and any earlier wrapper are detached first. An Android view can have
        // only one parent, so addView below would throw if adClientView were still attached
        // elsewhere.
        if (abstractAdClientView != null) {
            Views.removeFromParent(abstractAdClientView);
        }

        if (frameLayout != null){
            Views.removeFromParent(frameLayout);
        }

        // The adClientView field is wrapped, not the callback parameter, so this needs loadBanner
        // to have set it.
        frameLayout = new FrameLayout(adClientView.getContext());
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.addView(adClientView);
        customEventBannerListener.onBannerLoaded(frameLayout);

    }

    /**
     * Empty on purpose: only onReceivedAd signals a loaded banner.
     */
    @Override
    public void onLoadingAd(AbstractAdClientView abstractAdClientView, String url) {
    }

    @Override
    public void onFailedToReceiveAd(AbstractAdClientView abstractAdClientView) {
        // Every SDK failure is reported as SERVER_ERROR, whatever its cause.
        customEventBannerListener.onBannerFailed(MoPubErrorCode.SERVER_ERROR);
    }

    @Override
    public void onShowAdScreen(AbstractAdClientView abstractAdClientView) {
        // Opening the ad screen counts as the banner click.
        customEventBannerListener.onBannerClicked();
    }

    @Override
    public void onClosedAd(AbstractAdClientView abstractAdClientView) {
    }
}
