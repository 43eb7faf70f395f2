/*
 * Runs one sync per intent on IntentService's worker thread. It reads the action, type name and
 * sync URL extras set by the receivers' startSyncService methods and passes them, with a new
 * TrackingDatabase, to TrackingUtils.syncAction. Intents missing the action or the type are
 * skipped. The sync URL may be null.
 */
package com.nordenor.tracking.sdk;

import android.app.IntentService;
import android.content.Intent;

import unnamed.TrackingAction.ActionType;
import unnamed.TrackingDatabase;
import unnamed.TrackingLog;
import unnamed.TrackingUtils;

public class AdClientTrackingService extends IntentService {

    public AdClientTrackingService() {
        super("AdClientTrackingService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        TrackingLog.log("AdClientTracker", "Starting install synchronization service....", null);

        String action = intent.getStringExtra("adClientAction");
        String actionType = intent.getStringExtra("adClientActionType");
        String syncUrl = intent.getStringExtra("adClientSyncUrl");
        TrackingLog.log("AdClientTracker", "AdClientTrackingService -> onHandleIntent -> action: " + action + ", syncUrl = " + syncUrl + ", actionType = " + actionType, null);
        
        if (action != null && actionType != null){
        	 // valueOf needs an exact ActionType constant name. The receivers send type.name(),
        	 // which converts back to the same constant.
        	 TrackingUtils.syncAction(AdClientTrackingService.this, new TrackingDatabase(AdClientTrackingService.this), action, ActionType.valueOf(actionType), syncUrl);
        }
    }
	

}
