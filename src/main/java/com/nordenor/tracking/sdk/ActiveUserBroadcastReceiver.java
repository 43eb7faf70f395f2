/*
 * Wakes up on a schedule to decide whether the stored active-user tracking action should be sent.
 * scheduleAlarm sets a repeating RTC wakeup alarm every three minutes that broadcasts to this
 * receiver. onReceive opens the tracking database and checks for a network. If the action passes
 * the throttle check, it starts AdClientTrackingService with the action, its type name and its
 * sync URL as extras. The database is closed in finally on every path.
 */
package com.nordenor.tracking.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import unnamed.TrackingAction;
import unnamed.TrackingAction.ActionType;
import unnamed.TrackingDatabase;
import unnamed.TrackingLog;
import unnamed.TrackingUtils;

public class ActiveUserBroadcastReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        TrackingLog.log("AdClientTracker", "ActiveUserBroadcastReceiver: onReceive", null);

        TrackingDatabase dbAdapter = new TrackingDatabase(context);
        dbAdapter.open();
        try {
            if (TrackingUtils.isNetworkAvailable(context)) {
                // Example: synced at 10:00, updated at 10:01. At 10:02 only two minutes have
                // passed, so nothing is sent. At 10:03 both conditions hold and a sync starts.
                TrackingAction trackingAction = dbAdapter.getAction(ActionType.ACTIVE_USER);
                // sync at most every three minutes, and only if there was activity since the last sync
                if (trackingAction != null && !trackingAction.isSynced() &&
                        (new Date().getTime() - trackingAction.getSyncDate().getTime() >= 3 * 60 * 1000) &&
                        trackingAction.getUpdateDate().getTime() > trackingAction.getSyncDate().getTime()) {
                    startSyncService(context, trackingAction);
                }
            }
        } catch (Exception e) {
            // Exceptions whose message is null are dropped without logging.
            String msg = e.getMessage();
            if (msg != null) {
                TrackingLog.logError("AdClientTracker", msg, e, true);
            }
        } finally {
            dbAdapter.close();
        }

        TrackingLog.log("AdClientTracker", "ActiveUserBroadcastReceiver: END", null);
    }

    public void scheduleAlarm(Context context){
        TrackingLog.log("AdClientTracker", "ActiveUserBroadcastReceiver: setAlarm", null);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ActiveUserBroadcastReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        // Request code 0 and flags 0 give the same PendingIntent on every call, so a repeated
        // scheduleAlarm replaces the existing alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        // The first firing is at the current time, so the check runs almost at once and then every
        // 180000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                1000 * 3 * 60, pi);
    }

    private void startSyncService(Context context, TrackingAction trackingAction){
        // These extra keys must match the ones AdClientTrackingService reads in onHandleIntent.
        Intent synchronizationIntent = new Intent(context, AdClientTrackingService.class);
        synchronizationIntent.putExtra("adClientAction", trackingAction.getAction());
        synchronizationIntent.putExtra("adClientActionType", trackingAction.getType().name());
        synchronizationIntent.putExtra("adClientSyncUrl", trackingAction.getSyncUrl());
        context.startService(synchronizationIntent);
    }
}
