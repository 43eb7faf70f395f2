/*
 * Stand-in for the Google Analytics install-referrer receiver: keeps the last referrer it was
 * handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only stored here; the real receiver hands the referrer on to the Analytics service.
        lastReferrer = intent.getStringExtra("referrer");
    }
}
