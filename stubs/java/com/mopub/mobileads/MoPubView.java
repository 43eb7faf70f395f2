/*
 * Stand-in for the MoPub banner view (the ad network is not to be had here): an empty frame that
 * loads no ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    private String adUnitId;
    private boolean autorefresh;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAutorefreshEnabled(boolean enabled) {
        autorefresh = enabled;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
    }

    public void destroy() {
        removeAllViews();
    }
}
