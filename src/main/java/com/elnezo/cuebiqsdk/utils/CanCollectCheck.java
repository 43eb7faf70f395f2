/*
 * Decides whether the SDK may start and whether it may collect, logging only the first reason a
 * check fails. canCollect requires canStartSDK, which requires firstChecks, so each stricter gate
 * rechecks the looser ones on every call. The preference can be replaced after construction, and
 * later checks use the new one.
 */
package com.elnezo.cuebiqsdk.utils;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.elnezo.cuebiqsdk.ElnezoSDKImpl;
import com.elnezo.cuebiqsdk.coverage.CoverageFlow.CoverageStatus;
import com.elnezo.cuebiqsdk.coverage.CoverageRepository;
import com.elnezo.cuebiqsdk.gdpr.GDPRManager;
import com.elnezo.cuebiqsdk.gdpr.GDPRSharedPref;
import com.elnezo.cuebiqsdk.model.config.Settings;

/*First checks are about sdk initialization.
/Then SDK can be checked to see if it can start or not, and collecting also needs coverage and GDPR compliance.*/

public class CanCollectCheck {

    private final Context context;
    private final Settings settings;
    private final GDPRManager gdprManager;
    /**
     * This field is not final so setGDPRPreference can swap it. A null value makes every check
     * fail.
     */
    private GDPRSharedPref gdprSharedPref;

    public CanCollectCheck(final Context context, final Settings settings, final GDPRManager gdprManager, final GDPRSharedPref preference) {
        this.context = context;
        this.settings = settings;
        this.gdprManager = gdprManager;
        gdprSharedPref = preference;
    }

    /**
     * Returns true only when context, preference and settings are all non-null and the Android
     * version is supported per settings.getAmvs(). These null checks guard the settings and
     * preference uses later in canStartSDK.
     */
    private boolean firstChecks() {

        if (context == null) {
            ElnezoSDKImpl.log("CanCollectCheck -> SDK has null context.");
        } else if (gdprSharedPref == null) {
            ElnezoSDKImpl.log("CanCollectCheck -> preference is null.");
        } else if (settings == null) {
            ElnezoSDKImpl.log("CanCollectCheck -> settings are null.");
        } else if (Utils.isAndroidVersionNotSupported(settings.getAmvs())) {
            ElnezoSDKImpl.log("CanCollectCheck -> Android version not supported.");
        } else {
            return true;
        }

        return false;
    }

    /**
     * coverageRepository is used without a null check once canStartSDK passes, so callers must
     * supply one.
     */
    public boolean canCollect(final CoverageRepository coverageRepository) {

        if (!canStartSDK()) {
            return false;
        }

        // Any coverage status other than CHECKED blocks collection.
        if (coverageRepository.getCoverageStatus() != CoverageStatus.CHECKED) {
            ElnezoSDKImpl.log("CanCollectCheck -> Coverage is closed or unchecked.");
        } else if (!gdprManager.canCollect()) {
            ElnezoSDKImpl.log("CanCollectCheck -> GDPR not compliant, stop tracking.");
        } else {
            return true;
        }

        return false;
    }

    public boolean canStartSDK() {

        if (!firstChecks()) {
            return false;
        }

        // An explicit opt-out in the preference is checked before the combined opt-out test in
        // Utils.isOptedOut.
        if (!gdprSharedPref.isSDKCollectionEnabled()) {
            ElnezoSDKImpl.log("CanCollectCheck -> SDK has explicit opt-out, stop tracking.");
        } else if (Utils.isOptedOut(settings, gdprSharedPref)) {
            ElnezoSDKImpl.log("CanCollectCheck -> device is in OptOut, stop tracking.");
        } else {
            return true;
        }

        return false;
    }

    @VisibleForTesting
    public void setGDPRPreference(final GDPRSharedPref gdprSharedPref) {
        this.gdprSharedPref = gdprSharedPref;
    }
}
