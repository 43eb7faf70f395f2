/*
 * Hands each received broadcast to ActionIntentService through startWakefulService. It passes the
 * broadcast's action and the scheme-specific part of its data URI as string extras; for example,
 * "package:com.example.app" yields "com.example.app".
 */
package com.calribex.gorgon.sdk.action;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.AppLogger;
import unnamed.StringUtils;

public class ActionEventReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String externalAction = intent.getAction();
        // An empty string replaces a null action so the service always gets a non-null extra. The
        // service still rejects an empty value.
        if (StringUtils.isNullOrEmpty(externalAction)) externalAction = "";

        String externalAppId = null;
        if (intent.getData() != null) externalAppId = intent.getData().getEncodedSchemeSpecificPart();
        // This covers both an intent with no data URI and one whose scheme-specific part is null
        // or empty.
        if (StringUtils.isNullOrEmpty(externalAppId)) externalAppId = "";

        Intent serviceIntent = new Intent(context, ActionIntentService.class);
        serviceIntent.putExtra("EXTERNAL_ACTION_TYPE", externalAction);
        serviceIntent.putExtra("EXTERNAL_APP_ID", externalAppId);

        AppLogger.log(getClass(), "Triggering Action Intent {externalAction=" + externalAction + ", externalAppId=" + externalAppId + "}");
        try {
            // The wake lock taken here is held until ActionIntentService calls
            // completeWakefulIntent. If the start throws, the error is only logged and the
            // broadcast is dropped.
            startWakefulService(context, serviceIntent);
        } catch (Exception e) {
            AppLogger.log(getClass(), "Unable to start Wakeful service {ex=" + e + "}");
        }
    }
}
