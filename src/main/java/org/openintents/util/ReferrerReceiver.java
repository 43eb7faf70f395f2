package org.openintents.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
    private final CampaignTrackingReceiver campaignReceiver = new CampaignTrackingReceiver();

    /**
     * Every broadcast is accepted and dropped without any handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
