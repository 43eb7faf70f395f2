/*
 * Stand-in for the MoPub adapter that places native ads among a list's items (the ad network is
 * not to be had here): it places no ad and shows the wrapped adapter's items as they are.
 */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

public class MoPubAdAdapter extends BaseAdapter {
    private final Adapter originalAdapter;

    public MoPubAdAdapter(Activity activity, Adapter originalAdapter,
                          MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
        // The activity and positioning are ignored. Unlike the real adapter, this one registers no
        // observer on the wrapped adapter, so its change notices don't reach this one's observers.
        // It also passes on no view types or stable ids, so BaseAdapter's defaults of one view
        // type apply.
        this.originalAdapter = originalAdapter;
    }

    @Override
    public int getCount() {
        return originalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return originalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return originalAdapter.getView(position, convertView, parent);
    }
}
