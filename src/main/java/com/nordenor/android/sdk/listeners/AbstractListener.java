/*
 * Holds the handling shared by the ad network listeners. A received ad makes the view visible and
 * starts an impression sync. A failed request excludes the current banner and asks the view's
 * redraw handler to sleep for a growing delay. A shown ad screen starts a click sync. The
 * AdNetwork is used only in log text. The static helpers pack the view's tracking bean and ad
 * server URL into an Intent for the AdClientSynchronizer service. The delay field is the only
 * per-listener state, and it ties successes to failures.
 */
package com.nordenor.android.sdk.listeners;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.nordenor.android.sdk.synchronization.AdClientSynchronizer;
import com.nordenor.android.sdk.synchronization.ImpressionsTrackingBean;
import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.SynchronizationType;
import com.nordenor.android.sdk.view.AbstractAdClientView;

public abstract class AbstractListener {
    /**
     * Ceiling for the backoff: once delay is above it, the next failure resets delay to 0 before
     * adding INCREMENT.
     */
    private static final int MAX_RETRY_INTERVAL = 5000;
    private static final int INCREMENT = 500;
    private static final int AGGREGATION_SCALE = 1;
    private int delay;

    private final AdNetwork adNetwork;

    public AbstractListener(AdNetwork adNetwork) {
        this.adNetwork = adNetwork;
    }

    /**
     * A null view logs a warning and returns. Otherwise the work is posted to the view. The view
     * is made visible. An interstitial always calls adReceivedCallback and syncs an impression. A
     * banner syncs only when switchAd returns true, and switchAd is never called for
     * interstitials.
     */
    public void onReceivedAd(final AbstractAdClientView adClientView) {

        if (adClientView == null) {
            Log.w("AdClientSDK", "No source view found. Aborting impression synchronization");
            return;
        }

        Log.d("AdClientSDK", "(" + adNetwork.name() + ")Successful ad request...");

        // A success resets the backoff, so the next failure starts again at the first step.
        delay = 0;
        adClientView.post(new Runnable() {

            @Override
            public void run() {
                adClientView.setVisibility(View.VISIBLE);
                if (adClientView.isInterstitial() || adClientView.switchAd()) {
                    if (adClientView.isInterstitial()) {
                        adClientView.adReceivedCallback();
                    }
                    Log.d("AdClientSDK", "(" + adNetwork.name()
                            + ")Informing server for successful...");
                    startImpressionSync(adClientView);
                }
            }
        });
    }

    public void onFailedToReceiveAd(AbstractAdClientView adClientView) {
        onFailedToReceiveAd(adClientView, null);
    }

    /**
     * A non-null message is reported to the view at once. The banner exclusion and the sleep are
     * posted to the view.
     */
    public void onFailedToReceiveAd(final AbstractAdClientView adClientView, String message) {
        if (adClientView == null) {
            Log.w("AdClientSDK", "No source view found. Aborting impression synchronization");
            return;
        }
        if (message != null) {
            adClientView.reportError(message);
        }
        Log.d("AdClientSDK", "(" + adNetwork.name() + ")Informing server for unsuccessful request");

        adClientView.post(new Runnable() {

            @Override
            public void run() {
                adClientView.excludeCurrentBanner();
                if (delay > MAX_RETRY_INTERVAL) {
                    delay = 0;
                }
                // Worked example: from delay 0 the sleeps are 500, 1000, and so on up to 5000,
                // then 5500. At the next failure 5500 > 5000 resets delay to 0, so it sleeps 500
                // again.
                adClientView.getRedrowHandler().sleep(delay += INCREMENT);
            }
        });
    }

    public void onShowAdScreen(AbstractAdClientView adClientView) {
        startClickSync(adClientView);
    }

    /* Public helper methods available */
    public static void startImpressionSync(AbstractAdClientView adClientView) {
        // With no tracking bean nothing is sent. A banner has its aggregated impression count
        // zeroed before the sync, while an interstitial keeps its count. Any exception is logged
        // and swallowed.
        ImpressionsTrackingBean impressionsTrackingBean = adClientView.getImpressionsTrackingBean();
        if (impressionsTrackingBean != null) {
            try {
                if (adClientView.isInterstitial()) {
                    startSync(adClientView, SynchronizationType.IMPRESSION_SYN);
                } else {
                    impressionsTrackingBean.setAggregatedImpressions(0L);
                    startSync(adClientView, SynchronizationType.IMPRESSION_SYN);
                }
            } catch (Exception e) {
                Log.e("AdClientSDK", "Error while requesting impression synchronization.", e);
            }
        }
    }

    public static void startClickSync(AbstractAdClientView adClientView) {

        if (adClientView == null) {
            Log.w("AdClientSDK", "No source view found. Aborting impression synchronization");
            return;
        }

        Log.d("AdClientSDK", "Synchronization started...");

        ImpressionsTrackingBean impressionsTrackingBean = adClientView.getImpressionsTrackingBean();
        // The client listener is notified only if the CLICK_SYN intent starts without throwing,
        // because both calls share one try block. The closing log runs either way.
        if (impressionsTrackingBean != null) {
            try {
                Log.d("AdClientSDK", "Synchronization data : " + impressionsTrackingBean);
                startSync(adClientView, SynchronizationType.CLICK_SYN);
                if(adClientView.getClientAdListener() != null){
                    adClientView.getClientAdListener().onShowAdScreen(adClientView);
                }
            } catch (Exception e) {
                Log.e("AdClientSDK", "Error while requesting click synchronization.", e);
            }
            Log.d("AdClientSDK", "Informing server for click...");
        }
    }

    /**
     * Checks neither the view nor the tracking bean for null. A null view ends in a logged
     * exception, and a missing bean is sent as it is.
     */
    public static void startImpressionBeaconsSync(AbstractAdClientView adClientView) {
        try {
            startSync(adClientView, SynchronizationType.IMPRESSION_BEACONS_SYN);
        } catch (Exception e) {
            Log.e("AdClientSDK", "Error while requesting impression beacons synchronization.", e);
        }
    }

    private static void startSync(AbstractAdClientView adClientView, SynchronizationType synchronizationType) {
        // String.valueOf turns a missing map entry into the text "null" rather than failing.
        String adServerUrl = String.valueOf(adClientView.getParamParser().getParamsMap().get(ParamsType.AD_SERVER_URL));
        // An explicit intent for the synchronizer service. It carries the sync type, the view's
        // tracking bean, and the server URL under the key from getUrlField.
        Intent intent = new Intent(adClientView.getContext(), AdClientSynchronizer.class);
        intent.putExtra("syncType", synchronizationType);
        intent.putExtra("syncData", adClientView.getImpressionsTrackingBean());
        intent.putExtra(ParamsType.AD_SERVER_URL.getUrlField(), adServerUrl);
        adClientView.getContext().startService(intent);
    }
}
