package com.soldavex.data.monetization.android.sdk.consent;

import android.content.Context;
import android.support.annotation.NonNull;

import com.soldavex.data.monetization.android.sdk.consent.model.ConsentStatus;

import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.DataLog;

/**
 * This class is responsible to manage user's consent status.
 */
public class SoldaVexDataConsentManager {

    static String PRIVACY_POLICY_URL = "https://privacy.example/privacy";

    /**
     * Created from the first Context seen. Later calls return the same instance and ignore their
     * context.
     */
    private static volatile SoldaVexDataConsentManager consentManager;

    private Context context;

    private SoldaVexConsentStatusInfo soldaVexConsentStatusInfo;

    /**
     * A set, so adding the same listener twice has no effect. It is copy-on-write, so listeners
     * may add or remove themselves during notification.
     */
    private CopyOnWriteArraySet<SoldaVexDataConsentStatusUpdateListener> soldaVexDataConsentStatusUpdateListeners =
            new CopyOnWriteArraySet<>();

    private SoldaVexDataConsentManager(@NonNull Context context) {
        // Keeps the application context, so a passed Activity is not retained.
        this.context = context.getApplicationContext();
        soldaVexConsentStatusInfo = SoldaVexConsentStatusInfo.getInstance(context);
    }

    /**
     * Returns the shared instance of this class, creating it on first use.
     *
     * @param context Any available Context.
     * @return consentManager instance
     */
    public static SoldaVexDataConsentManager getInstance(Context context) {
        if (consentManager == null) {
            synchronized (SoldaVexDataConsentManager.class) {
                if (consentManager == null) {
                    consentManager = new SoldaVexDataConsentManager(context);
                }
            }
        }
        return consentManager;
    }

    /**
     * Returns the live set, not a copy. Changes made through it affect later notifications.
     */
    public CopyOnWriteArraySet<SoldaVexDataConsentStatusUpdateListener> getDataConsentStatusChangedListeners() {
        return soldaVexDataConsentStatusUpdateListeners;
    }

    public void addDataConsentStatusChangedListener(SoldaVexDataConsentStatusUpdateListener listener) {
        soldaVexDataConsentStatusUpdateListeners.add(listener);
    }

    public void removeDataConsentStatusChangedListener(SoldaVexDataConsentStatusUpdateListener listener) {
        soldaVexDataConsentStatusUpdateListeners.remove(listener);
    }

    //region Get/Set ConsentStatus
    public ConsentStatus getConsentStatus() {
        return soldaVexConsentStatusInfo.getConsentStatus();
    }

    public void setConsentStatus(ConsentStatus status) {
        // Setting the current status again neither saves nor notifies. status must be non-null
        // because name() is called on it.
        if (getConsentStatus() != status) {
            DataLog.log("DATASDK", "on setConsentStatus: " + status.name());
            soldaVexConsentStatusInfo.setConsentStatus(context, status);

            if (soldaVexDataConsentStatusUpdateListeners.size() > 0) {
                for (SoldaVexDataConsentStatusUpdateListener listener : soldaVexDataConsentStatusUpdateListeners) {
                    if (listener != null) {
                        listener.onDataConsentStateUpdated(status);
                    }
                }
            }
        }
    }
//endregion

//region Request Consent Status Update
    /**
     * Reads the current consent status, treats a forbidden status as unknown once the repeat interval
     * has expired, and calls {@link SoldaVexDataConsentStatusUpdateListener} callback with the result.
     *
     * @param listener {@link SoldaVexDataConsentStatusUpdateListener} callback that return consent status.
     */
    public void requestDataConsentStatusUpdate(SoldaVexDataConsentStatusUpdateListener listener) {
        DataLog.log("DATASDK", "request Consent information update");
        ConsentStatus consentStatus = getConsentStatus();
        boolean needToUpdateConsentStatusByInterval =
                SoldaVexConsentManagerStorage.needToUpdateConsentStatusByInterval(context);
        // if the 'repeat time' of the save request expired and the consent status is negative
        if (needToUpdateConsentStatusByInterval && consentStatus == ConsentStatus.FORBIDDEN) {
            consentStatus = ConsentStatus.UNKNOWN;
        }

        if (listener != null) {
            // A null status from storage becomes a failure callback instead of an update.
            if (consentStatus != null) {
                listener.onDataConsentStateUpdated(consentStatus);
            } else { // if no consent status is available
                listener.onDataConsentStateUpdateFailed("Can't update consent status");
            }
        }
    }
//endregion

}
