/*
 * Handles two kinds of broadcast: connectivity changes and install-referrer intents. onReceive
 * creates a new database adapter in the shared field and tries connectivity handling first. Only
 * an intent that is not CONNECTIVITY_ACTION is treated as a referrer. The referrer path
 * URL-decodes the referrer extra, reads subid, dmn and activeuseraction, builds INSTALL and
 * ACTIVE_USER actions sharing one sync URL, saves both, and starts a sync for the install when a
 * network exists. When connectivity returns, an unsynced install is sent first. The active-user
 * action is considered only after the install has synced, under the same three-minute throttle as
 * ActiveUserBroadcastReceiver.
 */
package com.nordenor.tracking.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

import unnamed.TrackingAction;
import unnamed.TrackingAction.ActionType;
import unnamed.TrackingDatabase;
import unnamed.TrackingLog;
import unnamed.TrackingUtils;

public class AdClientTrackingReceiver extends BroadcastReceiver {

    /**
     * Replaced on every onReceive. Both helper methods use this instance.
     */
    private TrackingDatabase dbAdapter;
    public static final HttpClient httpClient = TrackingUtils.createHttpClient();

    @Override
    public void onReceive(Context context, Intent intent) {

        TrackingLog.log("AdClientTracker", "AdClientTrackingReceiver onReceive", null);

        dbAdapter = new TrackingDatabase(context);

        if (!handleConnectivityChange(intent, context)){
            TrackingLog.log("AdClientTracker", "AdClientTrackingReceiver onReceive -> sendIfInstallAction", null);
            sendIfInstallAction(intent, context);
        }

    }

    /**
     * Returns true for any connectivity broadcast, even with no network, so it never reaches
     * referrer handling. Returns false for a null intent or any other action.
     */
    private boolean handleConnectivityChange(Intent intent, Context context) {
        boolean handled = false;
        try {

            String action = intent == null ? null : intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (TrackingUtils.isNetworkAvailable(context)) {

                    // open() returns the adapter itself, which lets the lookup chain onto it.
                    TrackingAction trackingAction = dbAdapter.open().getAction(ActionType.INSTALL);
                    if (trackingAction != null) {
                        // The install action takes priority: the active-user action is not checked
                        // until the install is synced.
                        if (!trackingAction.isSynced()) {
                            startSyncService(context, trackingAction);
                        } else {

                            TrackingAction activeUserTrackingAction = dbAdapter.getAction(ActionType.ACTIVE_USER);
                            if (activeUserTrackingAction != null && !activeUserTrackingAction.isSynced() &&
                                    (new Date().getTime() - activeUserTrackingAction.getSyncDate().getTime() >= 3 * 60 * 1000) &&
                                    activeUserTrackingAction.getUpdateDate().getTime() > activeUserTrackingAction.getSyncDate().getTime()) {
                                startSyncService(context, activeUserTrackingAction);
                            }
                        }
                    }

                    dbAdapter.close();
                }
                handled = true;
            }

        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null) {
                Log.e("AdClientTracker", e.getMessage());
            }
        }
        return handled;
    }
    

    private void sendIfInstallAction(Intent intent, Context context) {
    	Bundle extras = intent.getExtras();
        StringBuffer buffer = new StringBuffer();
        String subId = "";
        String referrerString = null;
        TrackingAction installTrackingAction = null;
        TrackingAction activeUserTrackingAction = null;
        String syncUrl = null;
        String activeUserAction = null;

        if (extras != null) {
        	
        	try {
				// The whole referrer is decoded once, as UTF-8. A missing referrer extra makes
				// decode throw NullPointerException, which is caught below and leaves
				// referrerString null.
				referrerString = URLDecoder.decode(extras.getString("referrer"),"utf-8");
				
				// parseQuery builds a new map on each call here. A missing key yields null.
				subId = parseQuery(referrerString).get("subid");

                String domain = parseQuery(referrerString).get("dmn");
                if (domain.contains("http://") || domain.contains("https://")){
					syncUrl = domain;
				} else {
					syncUrl = "http://" + parseQuery(referrerString).get("dmn");
				}

                activeUserAction = parseQuery(referrerString).get("activeuseraction");

                // subid becomes the install action's value and activeuseraction the active-user
                // action's value. Both use the same sync URL.
                installTrackingAction = new TrackingAction(subId, ActionType.INSTALL, syncUrl);
                activeUserTrackingAction = new TrackingAction(activeUserAction, ActionType.ACTIVE_USER, syncUrl);

				
        	} catch (UnsupportedEncodingException e) {
        		Log.e("AdClientTracker","Unsupported encoding.");
			} catch (NullPointerException e) {
				Log.e("AdClientTracker","Referrer string is empty.");
			} catch (Exception e) {
				Log.e("AdClientTracker","Error decoding referrer string: " + e.getMessage());
			}
			
            // The branch depends only on the decoded string, so a referrer whose parsing failed
            // part-way still reaches the saving step.
            if (referrerString != null && referrerString.length() > 0) {
            	buffer.append("Referrer: subId = ").append(subId).append(", ");
            	buffer.append("Referrer: activeuseraction = ").append(activeUserAction).append(", ");
                buffer.append("syncUrl = ").append(syncUrl).append(";");

                // Both actions are saved before the network check. An offline device therefore
                // keeps them for the connectivity-driven sync in handleConnectivityChange.
                dbAdapter.open();
            	try {
                    dbAdapter.saveAction(installTrackingAction);
                    dbAdapter.saveAction(activeUserTrackingAction);
                    
                    // Only the install is synced right away. The active-user action waits for the
                    // connectivity or alarm path.
                    if(TrackingUtils.isNetworkAvailable(context) && installTrackingAction != null) {
                    	startSyncService(context, installTrackingAction);
                    } else {
                    	buffer.append("   no connection - referrer saved");
                    }
            	} catch (Exception e) {
                    TrackingLog.logError("AdClientTracker", "Error while synchronizing data with Ad Server", e, true);
                    buffer.append("Error while synchronizing data with Ad Server:").append(
                            e.getMessage()).append(";");
                    // On a save or sync failure the raw referrer is still passed to
                    // TrackingUtils.handleReferrer.
                    TrackingUtils.handleReferrer(context, referrerString, false, false);
                } finally {
                	dbAdapter.close();
                }

            } else {
            	// Reached when the referrer is null or empty after decoding.
            	TrackingUtils.handleReferrer(context, referrerString, false, false);
                buffer.append("No referrer field found in intent extras;");
            }
        } else {
            buffer.append("Extras are null;");
        }
        // The buffer collects a summary of whichever path ran and is logged once here.
        TrackingLog.log("AdClientTracker", buffer.toString(), null);
    }
    

    private void startSyncService(Context context, TrackingAction trackingAction){
        Intent synchronizationIntent = new Intent(context, AdClientTrackingService.class);
        synchronizationIntent.putExtra("adClientAction", trackingAction.getAction());
        synchronizationIntent.putExtra("adClientActionType", trackingAction.getType().name());
        synchronizationIntent.putExtra("adClientSyncUrl", trackingAction.getSyncUrl());
        context.startService(synchronizationIntent);
    }
    
    /**
     * Splits on & and then on the first = only. Values are not decoded again here. Example:
     * "subid=7&dmn=a=b&x" gives subid→"7", dmn→"a=b", x→"". With a repeated key the last one wins.
     * An empty string yields a single entry from "" to "".
     */
    public static Map<String,String> parseQuery(String str) {
		String[] params = str.split("&");
		Map<String, String> parsedMap = new HashMap<String, String>();
		for (String param : params) {
			String[] pair = param.split("=", 2);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			parsedMap.put(name, value);
		}
		return parsedMap;
	}
}
