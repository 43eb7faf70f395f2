/*
 * Handles each intent from ActionEventReceiver on the IntentService worker thread. It checks that
 * ActionManager allows external listening, strips the "android.intent.action." text from the
 * action and maps the rest to an ActionType. It then looks up that type's ActionEntry and triggers
 * it through ActionReporter with an app ID. Every failed check logs and returns early, and all of
 * them except a type with no entry also report a distinct code.
 */
package com.calribex.gorgon.sdk.action;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import unnamed.ActionEntry;
import unnamed.ActionManager;
import unnamed.ActionReporter;
import unnamed.ActionType;
import unnamed.AppConfig;
import unnamed.AppLogger;
import unnamed.StringUtils;

public class ActionIntentService extends IntentService {

    public ActionIntentService() {
        super(ActionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        try {
            // This must run before any getInstance call below, which reads the manager it sets up.
            ActionManager.init(getApplicationContext());
            if (!ActionManager.getInstance().isExternalListeningAvailable()) {
                AppLogger.log(getClass(), "External listening not available");
                // The manager's numeric errorCode is sent as a string alongside the report code.
                ActionReporter.report("ACTION_AIS_ELNA", String.valueOf(ActionManager.getInstance().errorCode));
                return;
            }

            String externalActionType;
            try {
                // The intent is nullable, and a null intent makes getStringExtra throw. That
                // failure lands here and is reported as ACTION_AIS_EEA.
                externalActionType = intent.getStringExtra("EXTERNAL_ACTION_TYPE");
            } catch (Exception e) {
                AppLogger.log(getClass(), "Exception caught while fetching external action {ex=" + e + "}");
                ActionReporter.report("ACTION_AIS_EEA");
                return;
            }
            if (StringUtils.isNullOrEmpty(externalActionType)) {
                AppLogger.log(getClass(), "Null/Empty external action");
                ActionReporter.report("ACTION_AIS_NEEA");
                return;
            }

            // Every occurrence of the text is removed, not only a leading one; for example,
            // "android.intent.action.PACKAGE_ADDED" becomes "PACKAGE_ADDED". An action that equals
            // the text exactly becomes empty and is caught just below.
            String actionTypeString = externalActionType.replace("android.intent.action.", "");
            if (StringUtils.isNullOrEmpty(actionTypeString)) {
                AppLogger.log(getClass(), "Null/Empty action type");
                ActionReporter.report("ACTION_AIS_NEAT");
                return;
            }

            ActionType actionType;
            try {
                // valueOf is case-sensitive and throws for any name that is not an ActionType
                // constant.
                actionType = ActionType.valueOf(actionTypeString);
            } catch (Exception e) {
                AppLogger.log(getClass(), "Wrong action type {actionTypeString=" + actionTypeString + "}");
                ActionReporter.report("ACTION_AIS_WAT", actionTypeString);
                return;
            }

            ActionEntry actionEntry = ActionManager.getInstance().getActionMap().get(actionType);
            // Types with no entry in the action map are ignored quietly, without a report.
            if (actionEntry == null) {
                AppLogger.log(getClass(), "Unnecessary action type {actionType=" + actionType + "}");
                return;
            }

            String externalAppId;
            try {
                externalAppId = intent.getStringExtra("EXTERNAL_APP_ID");
            } catch (Exception e) {
                AppLogger.log(getClass(), "Exception caught while fetching external app ID {ex=" + e + "}");
                ActionReporter.report("ACTION_AIS_EEAI");
                return;
            }
            if (StringUtils.isNullOrEmpty(externalAppId)) {
                AppLogger.log(getClass(), "Null/Empty external app ID");
                ActionReporter.report("ACTION_AIS_NEEAI");
                return;
            }

            // A configured app ID takes precedence over the broadcast's. The external ID must
            // still be non-empty, because the check above runs first.
            String appId = !StringUtils.isNullOrEmpty(AppConfig.getInstance().getAppId()) ? AppConfig.getInstance().getAppId() : externalAppId;
            ActionReporter.trigger(actionEntry, appId);
        } finally {
            // Releases the wake lock that ActionEventReceiver took for this intent, on every path.
            if (intent != null) ActionEventReceiver.completeWakefulIntent(intent);
        }
    }
}
