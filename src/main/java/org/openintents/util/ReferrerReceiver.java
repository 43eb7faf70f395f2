/*
 * Forwards each broadcast to one analytics CampaignTrackingReceiver, which is created with this
 * receiver and reused for every call.
 */
package org.openintents.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
    private final CampaignTrackingReceiver campaignReceiver = new CampaignTrackingReceiver();

    /**
     * Hands every broadcast on to the analytics campaign receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        campaignReceiver.onReceive(context, intent);
    }
}
