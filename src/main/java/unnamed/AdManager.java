/*
 * Ties the purchase state to ad display for a single activity. initialize must run first: it
 * creates the billing helper and, only when ads are on, the interstitial manager, which the
 * lifecycle hooks check before acting. The purchase flow goes from showPurchaseDialog to purchase
 * to the billing service, and its result comes back through onActivityResult. release tears down
 * the ads and the billing, in that order, when the activity goes away.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mopub.common.MoPub;

import org.xzip.android.archiver.R;

import java.lang.ref.WeakReference;

/**
 * Joins in-app billing (BillingHelper, BillingPreferences) and ads (InterstitialAdManager) for one
 * activity.
 */
public final class AdManager implements BillingHelper.BillingCallback {
    /**
     * Product id that isPurchased and isAdFreeUser look up in the stored purchase state.
     */
    public static final String SKU_UNLIMITED_EXTRACTS = "org.xzip.android.archiver.unlimited.extracts";
    /** Request code of the purchase flow. */
    static final int REQUEST_PURCHASE = 10001;

    /** The activity that loads and shows the ads. */
    public final WeakReference<Activity> requestSource;
    /** Interstitial and banner; null while ads are off. */
    public InterstitialAdManager bannerAds;
    /**
     * Copied from initialize; with false, bannerAds stays null and the lifecycle hooks do nothing.
     */
    public boolean adsEnabled;
    /**
     * Null until initialize runs with a live activity, and null again after release, so every use
     * checks it first.
     */
    BillingHelper billing;

    public AdManager(Activity activity) {
        // The activity is held weakly, so each method reads it again and does nothing once it has
        // been collected.
        this.requestSource = new WeakReference<>(activity);
    }

    /**
     * Sets up billing (restoring the stored purchase state from the inventory) and, with ads on,
     * the interstitial and optionally a banner.
     *
     * @param adsEnabled    Whether this activity shows ads
     * @param bannerEnabled Whether a banner is loaded too
     */
    public void initialize(boolean adsEnabled, boolean bannerEnabled) {
        Activity activity = requestSource.get();
        // Leaves billing and bannerAds null, so the later calls become no-ops.
        if (activity == null) return;
        billing = new BillingHelper(activity, null, this);
        billing.startSetup();
        this.adsEnabled = adsEnabled;
        if (adsEnabled) {
            bannerAds = new InterstitialAdManager();
            bannerAds.initialize(activity);
            if (bannerEnabled) {
                bannerAds.loadBanner(activity);
            }
        }
    }

    /**
     * The purchase gate: true while the unlimited extracts are not bought, so the free limits
     * and the ads apply.
     */
    public static boolean isAdFreeUser(Context context) {
        // Reads the stored BillingPreferences state rather than asking the billing service, so it
        // also works from a Context that has no AdManager.
        return !BillingPreferences.getInstance(context).isPurchased(SKU_UNLIMITED_EXTRACTS);
    }

    /** Whether the unlimited extracts are bought, from the stored purchase state. */
    public boolean isPurchased() {
        Activity activity = requestSource.get();
        return activity != null && BillingPreferences.getInstance(activity).isPurchased(SKU_UNLIMITED_EXTRACTS);
    }

    /** An ad is shown only for a live activity. */
    public boolean canShowAd() {
        Activity activity = requestSource.get();
        return activity != null && !activity.isFinishing();
    }

    /**
     * Offers the SKU; "Buy now" starts the purchase flow of the billing service.
     *
     * @param cancelable Whether the dialog may be cancelled with Back
     */
    public void showPurchaseDialog(String title, final String sku, boolean cancelable) {
        final Activity activity = requestSource.get();
        // A dialog cannot be shown on a finishing or collected activity, so the offer is dropped
        // without a word.
        if (activity == null || activity.isFinishing()) return;
        Analytics.getInstance().trackPurchaseDialog();
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click can do nothing if billing is still busy or was never set up;
                        // the dialog still closes.
                        purchase(activity, sku);
                    }
                })
                .setNegativeButton(R.string.no_thanks, null)
                .show();
    }

    void purchase(Activity activity, String sku) {
        // Billing must be set up and not busy restoring the inventory.
        if (billing == null || billing.iabHelper == null || billing.busy) return;
        // REQUEST_PURCHASE tags the flow so that onActivityResult can tell its result apart from
        // the activity's other requests.
        billing.iabHelper.launchPurchaseFlow(activity, sku, REQUEST_PURCHASE,
                billing.purchaseListener, billing.developerPayload);
    }

    /**
     * @return true when the result belonged to the purchase flow and was handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before setup or after release, so the activity then handles the result as
        // its own.
        return billing != null && billing.iabHelper != null
                && billing.handleActivityResult(requestCode, resultCode, data);
    }

    public void onResumeAds() {
        Activity activity = requestSource.get();
        if (bannerAds != null && activity != null) {
            // The ad SDK is told about resume and pause only when ads were set up for this
            // activity.
            MoPub.onResume(activity);
        }
    }

    public void onPauseAds() {
        Activity activity = requestSource.get();
        if (bannerAds != null && activity != null) {
            MoPub.onPause(activity);
        }
    }

    public void onDestroyAds() {
        Activity activity = requestSource.get();
        if (bannerAds != null && activity != null) {
            bannerAds.destroyAds(activity);
        }
    }

    /** Tears down ads and billing; called when the activity is destroyed. */
    public void release() {
        // Must run before bannerAds is cleared, because onDestroyAds acts only while it is set.
        onDestroyAds();
        bannerAds = null;
        if (billing != null) {
            // Disposed and cleared, so a later purchase or onActivityResult call finds no billing
            // and does nothing.
            billing.dispose();
            billing = null;
        }
    }

    /**
     * The billing callbacks do nothing here; the purchase state is read from BillingPreferences
     * when it is needed.
     */
    @Override
    public void onSetupDone() {
    }

    @Override
    public void onInventoryLoaded() {
    }

    @Override
    public void onPurchased() {
    }
}
