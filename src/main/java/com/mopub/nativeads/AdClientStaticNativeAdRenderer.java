/*
 * Renders AdClientSdkStaticNativeAd objects for MoPub. The constructor maps the MoPub ViewBinder's
 * view ids to SDK asset names in an AdClientNativeAdBinder and builds one AdClientNativeAdRenderer
 * from it. Drawing, click wiring and asset lookup are all delegated to that renderer. createAdView
 * inflates the binder's layout, and renderAdView attaches the shared renderer to the ad's SDK
 * object to fill that view, so the ad must already have loaded.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenor.android.sdk.nativeads.AdClientBaseRenderer;
import com.nordenor.android.sdk.nativeads.AdClientNativeAdBinder;
import com.nordenor.android.sdk.nativeads.AdClientNativeAdRenderer;

import java.util.List;

public class AdClientStaticNativeAdRenderer extends AdClientBaseRenderer<AdClientSdkCustomEventNativeAd.AdClientSdkStaticNativeAd> implements MoPubAdRenderer<AdClientSdkCustomEventNativeAd.AdClientSdkStaticNativeAd> {

    /**
     * Built once in the constructor and shared by every ad this instance renders.
     */
    private AdClientNativeAdRenderer adClientNativeAdRenderer;
    private final ViewBinder mViewBinder;

    public AdClientStaticNativeAdRenderer(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;

        // The SDK binder reuses the ViewBinder's layout id, so the view from createAdView matches
        // what the SDK renderer expects.
        AdClientNativeAdBinder adClientNativeAdBinder = new AdClientNativeAdBinder(mViewBinder.layoutId);
        // Each string key names an SDK response asset and is paired with the view id that shows
        // it; for example "title_asset" fills the view at titleId.
        adClientNativeAdBinder.bindImageAsset("icon_img", mViewBinder.iconImageId);
        adClientNativeAdBinder.bindImageAsset("main_img", mViewBinder.mainImageId);
        adClientNativeAdBinder.bindImageAsset("privacy_icon_img_asset", mViewBinder.privacyInformationIconImageId);
        adClientNativeAdBinder.bindTextAsset("title_asset", mViewBinder.titleId);
        adClientNativeAdBinder.bindTextAsset("description_asset", mViewBinder.textId);
        adClientNativeAdBinder.bindTextAsset("cta_asset", mViewBinder.callToActionId);
        adClientNativeAdRenderer = new AdClientNativeAdRenderer(adClientNativeAdBinder);
    }

    @NonNull
    @Override
    public View createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        // With attachToRoot false the caller adds the view to parent itself, while parent still
        // supplies layout parameters.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(@NonNull View view, @NonNull AdClientSdkCustomEventNativeAd.AdClientSdkStaticNativeAd staticNativeAd) {
        // The renderer must be set before renderView so the view is filled according to this
        // binder's mapping.
        staticNativeAd.getAdClientNativeAd().setRenderer(adClientNativeAdRenderer);
        staticNativeAd.getAdClientNativeAd().renderView(view);
    }

    @Override
    public void setOnClickListener(View view, View.OnClickListener onClickListener) {
        if (adClientNativeAdRenderer != null) {
            adClientNativeAdRenderer.setOnClickListener(view, onClickListener);
        }
    }

    @Override
    public View getViewByKey(View parent, String asResponseKey) {
        // Yields null rather than throwing when no SDK renderer is present.
        return adClientNativeAdRenderer != null ? adClientNativeAdRenderer.getViewByKey(parent, asResponseKey) : null;
    }

    @Override
    public List<View> getClickableViews(View parent) {
        return adClientNativeAdRenderer != null ? adClientNativeAdRenderer.getClickableViews(parent) : null;
    }

    @Override
    public boolean isAssetAvailable(String asResponseKey) {
        return adClientNativeAdRenderer != null && adClientNativeAdRenderer.isAssetAvailable(asResponseKey);
    }

    @Override
    public boolean supports(@NonNull BaseNativeAd nativeAd) {
        // Restricts this renderer to ads produced by AdClientSdkCustomEventNativeAd.
        return nativeAd instanceof AdClientSdkCustomEventNativeAd.AdClientSdkStaticNativeAd;
    }
}
