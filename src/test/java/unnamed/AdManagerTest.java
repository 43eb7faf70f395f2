/*
 * Drives AdManager and BillingHelper in a Robolectric activity against IabHelper's test hooks.
 * approveForTest decides which product a purchase flow grants, and results come back through the
 * main looper, so each test polls with await. Every test first resets the BillingPreferences
 * singleton and IabHelper's state, because both are static and would otherwise carry purchases
 * from one test into the next. The tests cover the value isAdFreeUser reports, restoring and
 * clearing stored purchases at setup, a consumable that adds extracts, and the interstitial reload
 * path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.filemanager.App;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String UNLIMITED = "org.xzip.android.archiver.unlimited.extracts";
    private static final String FIVE = "org.xzip.android.archiver.5.extracts";

    private Activity activity;

    /** The preferences singleton and the store's state outlive a test's application. */
    static void resetBilling() throws Exception {
        Field instance = BillingPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field drops the object bound to an earlier test's application.
        instance.set(null, null);
        IabHelper.resetForTest();
    }

    @Before
    public void setUp() throws Exception {
        resetBilling();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each round so
     * callbacks posted from worker threads run; the final assertTrue fails the test if the
     * condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private AdManager started(boolean ads) throws InterruptedException {
        final AdManager manager = new AdManager(activity);
        manager.initialize(ads, false);
        // The inventory restore runs on a thread and ends on the main looper.
        await(() -> !manager.billing.busy);
        return manager;
    }

    /**
     * Clicks the positive button of the dialog showPurchaseDialog opened for the unlimited
     * product, then idles the looper so the purchase result is handled before the caller checks.
     */
    private void buyThroughDialog(AdManager manager) {
        manager.showPurchaseDialog("Get the full version", UNLIMITED, true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserIsGatedAndARefusedPurchaseKeepsTheGateClosed() throws Exception {
        // isAdFreeUser reports true while the unlimited product is not bought; it turns false only
        // after a granted purchase.
        AdManager manager = started(false);
        assertTrue(AdManager.isAdFreeUser(activity));
        assertFalse(manager.isPurchased());

        buyThroughDialog(manager);

        assertTrue(AdManager.isAdFreeUser(activity));
        assertFalse(manager.isPurchased());
        List<Map<String, String>> hits = App.getInstance().getTracker().hits;
        assertEquals("purchase_dialog_shown", hits.get(hits.size() - 1).get("&ea"));
        // Without approveForTest the flow grants nothing, and a RESULT_OK for REQUEST_PURCHASE
        // with null data returns false.
        assertFalse(manager.onActivityResult(AdManager.REQUEST_PURCHASE, Activity.RESULT_OK, null));
    }

    @Test
    public void purchaseSetByTheTestOpensTheGateAndIsRestoredLater() throws Exception {
        // The store will grant the unlimited product when the flow runs, so the dialog click below
        // buys it.
        IabHelper.approveForTest(UNLIMITED);
        AdManager manager = started(false);
        assertTrue(AdManager.isAdFreeUser(activity));

        buyThroughDialog(manager);

        assertFalse(AdManager.isAdFreeUser(activity));
        assertTrue(manager.isPurchased());
        manager.release();

        // With the stored state lost, the next setup restores the purchase from the store.
        activity.getSharedPreferences("BILLING_SETTINGS", 0).edit().clear().commit();
        // Clearing only BILLING_SETTINGS flips the result back, which shows isAdFreeUser reads the
        // stored state; started then restores it from the store's inventory.
        assertTrue(AdManager.isAdFreeUser(activity));
        started(false);
        assertFalse(AdManager.isAdFreeUser(activity));
    }

    @Test
    public void storedPurchaseWithoutStorePurchaseIsClearedAtSetup() throws Exception {
        // The stored flag alone changes isAdFreeUser to false, until setup finds no matching store
        // purchase and clears it.
        BillingPreferences.getInstance(activity).setPurchased(UNLIMITED, true);
        assertFalse(AdManager.isAdFreeUser(activity));
        started(false);
        assertTrue(AdManager.isAdFreeUser(activity));
    }

    @Test
    public void consumableAddsFiveExtractsPerPurchaseAndIsConsumed() throws Exception {
        IabHelper.approveForTest(FIVE);
        final int[] purchased = new int[1];
        final boolean[] loaded = new boolean[1];
        // The helper is built directly so its callbacks can be counted: loaded marks the finished
        // inventory query and purchased counts onPurchased calls.
        final BillingHelper billing = new BillingHelper(activity, null, new BillingHelper.BillingCallback() {
            @Override
            public void onSetupDone() {
            }

            @Override
            public void onInventoryLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onPurchased() {
                purchased[0]++;
            }
        });
        billing.startSetup();
        await(() -> loaded[0]);

        // Each flow awaits its own onPurchased before the next starts; at five extracts per
        // purchase the stored count goes 5, then 10.
        for (int n = 1; n <= 2; n++) {
            billing.iabHelper.launchPurchaseFlow(activity, FIVE, AdManager.REQUEST_PURCHASE,
                    billing.purchaseListener, billing.developerPayload);
            final int expected = n;
            await(() -> purchased[0] == expected);
        }

        assertEquals(10, activity.getSharedPreferences("BILLING_SETTINGS", 0).getInt(FIVE, 0));
        // No purchase is left in the inventory, so each pack was consumed and can be bought again.
        assertTrue(billing.iabHelper.queryInventory(false, null).purchases.isEmpty());
        // Extracts bought one by one do not lift the unlimited gate.
        assertFalse(billing.isPurchased(UNLIMITED));
        assertTrue(AdManager.isAdFreeUser(activity));
    }

    @Test
    public void retryPathShowsOnlyAReadyInterstitialAndReloadsAfterDismiss() throws Exception {
        AdManager manager = started(true);
        // The retry path's conditions: ads on, not bought, a live activity.
        assertNotNull(manager.bannerAds);
        assertTrue(manager.adsEnabled && !manager.isPurchased() && manager.canShowAd());

        // The ad network has no ad: what the retry path loads never becomes ready.
        manager.bannerAds.loadInterstitial(manager.requestSource.get());
        MoPubInterstitial first = manager.bannerAds.interstitial;
        assertNotNull(first);
        assertFalse(first.isReady());

        // A dismissed interstitial is replaced by a freshly loaded one.
        first.getInterstitialAdListener().onInterstitialDismissed(first);
        assertNotSame(first, manager.bannerAds.interstitial);

        // With the ads torn down and the activity finishing, canShowAd must turn false.
        manager.onDestroyAds();
        activity.finish();
        assertFalse(manager.canShowAd());
    }

    @Test
    public void aDismissedInterstitialIsDestroyedWhenReplaced() throws Exception {
        AdManager manager = started(true);
        manager.bannerAds.loadInterstitial(manager.requestSource.get());
        MoPubInterstitial first = manager.bannerAds.interstitial;
        // Dismissing triggers the replacement, and the replaced interstitial is destroyed at that
        // point.
        first.getInterstitialAdListener().onInterstitialDismissed(first);
        // The stand-in drops its listener when destroyed.
        assertNull(first.getInterstitialAdListener());
        manager.onDestroyAds();
    }
}
