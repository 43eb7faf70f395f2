/*
 * Wraps an IabHelper so the app can set up in-app billing, restore and record purchases, and look
 * up prices, keeping every result in the shared BillingPreferences store. The constructor only
 * builds three listeners and the helper. startSetup hands the setup listener to IabHelper, and a
 * successful setup starts an inventory query on a background thread that reports to
 * inventoryListener. A finished purchase reaches purchaseListener: the unlimited-extracts SKU is
 * saved as a boolean flag, while the five-extracts SKU adds 5 to a stored counter and is then
 * consumed on another thread. The busy flag gates startSetup, and callback receives setup,
 * inventory and purchase notifications.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles in-app billing
 */
public final class BillingHelper {
    public String developerPayload;
    public IabHelper iabHelper;
    public IabHelper.PurchaseListener purchaseListener;
    BillingCallback callback;
    /**
     * Set true once setup succeeds and cleared when the inventory query or a purchase succeeds;
     * while true, startSetup does nothing.
     */
    boolean busy;
    /**
     * Shared BillingPreferences store; purchase flags, extract counts and prices all go to the
     * "BILLING_SETTINGS" preferences file.
     */
    BillingPreferences settings;
    private Context context;
    /**
     * Gates log(): messages reach Log.d only while this is true.
     */
    private boolean debugLogging;
    private IabHelper.OnSetupFinishedListener setupFinishedListener;
    /**
     * Package-visible so the setup listener can hand it to the inventory query.
     */
    IabHelper.OnInventoryListener inventoryListener;

    /**
     * Nothing talks to the billing service here, so startSetup must be called afterwards. settings
     * comes from the process-wide singleton, so every instance writes to the same store.
     */
    public BillingHelper(Context context, String developerPayload, BillingCallback callback) {
        this.debugLogging = false;
        this.developerPayload = null;
        this.purchaseListener = new IabHelper.PurchaseListener() {
            @Override
            public final void onPurchaseFinished(final IabResult iabResult, final Purchase purchase) {
                // On failure only a log line is written: busy keeps its value and callback is not
                // told.
                if (iabResult.isFailure()) {
                    BillingHelper.this.log("BillingHelper", "Purchause up failed.");
                } else {
                    BillingHelper.this.log("BillingHelper", "Purchause is done.");
                    // Cleared before the SKU checks, so a later startSetup can run even when the
                    // SKU matches neither known product.
                    BillingHelper.this.busy = false;
                    if (purchase != null) {
                        BillingHelper.this.log("BillingHelper", "Purchause is done " + purchase.sku);
                        final boolean equals = purchase.sku.equals("org.xzip.android.archiver.unlimited.extracts");
                        if (equals) {
                            BillingHelper.this.log("BillingHelper", "Purchause is done org.xzip.android.archiver.unlimited.extracts");
                            // The unlimited SKU is kept as a boolean stored under the SKU name,
                            // and the callback fires right away with no consumption step.
                            BillingHelper.this.settings.setPurchased(purchase.sku, purchase != null);
                            if (BillingHelper.this.callback != null) {
                                BillingHelper.this.callback.onPurchased();
                            }
                        }
                        final boolean equals1 = purchase.sku.equals("org.xzip.android.archiver.5.extracts");
                        if (equals1) {
                            BillingHelper.this.log("BillingHelper", "Purchause is done org.xzip.android.archiver.5.extracts");
                            BillingPreferences settings = BillingHelper.this.settings;
                            String sku = purchase.sku;
                            SharedPreferences settings2 = settings.context.getSharedPreferences("BILLING_SETTINGS", 0);
                            // The count is stored under the SKU key, read with default 0 and
                            // raised by 5; for example, a first purchase stores 5 and a second
                            // stores 10. commit() writes synchronously before consumption starts.
                            int int1 = settings2.getInt(sku, 0);
                            SharedPreferences.Editor edit = settings2.edit();
                            edit.putInt(sku, int1 + 5);
                            edit.commit();
                            IabHelper helper = BillingHelper.this.iabHelper;
                            IabHelper.OnConsumeListener consumeListener = new IabHelper.OnConsumeListener() {
                                @Override
                                public final void onConsumeFinished() {
                                    if (BillingHelper.this.callback != null) {
                                        BillingHelper.this.callback.onPurchased();
                                    }
                                }
                            };
                            // The state checks and the async flag come before the thread starts.
                            // The Handler belongs to the looper of the thread running this
                            // listener and is handed to ConsumeRunnable together with the one-item
                            // purchase list.
                            helper.checkNotDisposed();
                            helper.checkSetupDone("consume");
                            List<Purchase> purchases = new ArrayList<>();
                            purchases.add(purchase);
                            Handler handler = new Handler();
                            helper.flagStartAsync("consume");
                            new Thread(new ConsumeRunnable(helper, purchases, consumeListener, handler)).start();
                        }
                    }
                }
            }
        };
        this.setupFinishedListener = new IabHelper.OnSetupFinishedListener() {
            @Override
            public final void onSetupFinished(final IabResult iabResult) {
                if (iabResult.isSuccess()) {
                    BillingHelper.this.log("OnIabSetupFinishedListener", "Set up done.");
                    // busy goes true before the inventory query starts and is cleared only by a
                    // successful query, so a repeated startSetup in between is ignored.
                    BillingHelper.this.busy = true;
                    if (BillingHelper.this.callback != null) {
                        BillingHelper.this.callback.onSetupDone();
                    }
                    IabHelper helper = BillingHelper.this.iabHelper;
                    IabHelper.OnInventoryListener listener = BillingHelper.this.inventoryListener;
                    Handler handler = new Handler();
                    helper.checkNotDisposed();
                    helper.checkSetupDone("queryInventory");
                    helper.flagStartAsync("refresh inventory");
                    // The query runs off the calling thread, and its result comes back through
                    // inventoryListener with the Handler created here.
                    new Thread(new QueryInventoryRunnable(helper, listener, handler)).start();
                } else {
                    BillingHelper.this.log("OnIabSetupFinishedListener", "Set up failed.");
                }
            }
        };
        this.inventoryListener = new IabHelper.OnInventoryListener() {
            @Override
            public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                BillingHelper.this.log("BillingHelper", "Query inventory finished.");
                // On failure the stored flag is left unchanged and callback is not called.
                if (result.isFailure()) {
                    BillingHelper.this.log("BillingHelper", "Failed to query inventory: " + result);
                } else {
                    BillingHelper.this.log("BillingHelper", "Query inventory was successful.");
                    // Restores the unlimited flag from the inventory: a listed SKU writes true and
                    // an absent one writes false, so a flag saved earlier is cleared when the
                    // inventory no longer lists the SKU.
                    if (inventory.purchases.get("org.xzip.android.archiver.unlimited.extracts") != null) {
                        BillingHelper.this.log("BillingHelper", "Restore was successful org.xzip.android.archiver.unlimited.extracts");
                        BillingHelper.this.settings.setPurchased("org.xzip.android.archiver.unlimited.extracts", true);
                    } else {
                        BillingHelper.this.settings.setPurchased("org.xzip.android.archiver.unlimited.extracts", false);
                    }
                    if (BillingHelper.this.callback != null) {
                        BillingHelper.this.callback.onInventoryLoaded();
                    }
                    BillingHelper.this.busy = false;
                }
            }
        };
        this.context = context;
        this.iabHelper = new IabHelper(context, developerPayload);
        this.settings = BillingPreferences.getInstance(context);
        this.callback = callback;
    }

    /**
     * Turns off debug logging
     */
    public final void stop() {
        this.debugLogging = false;
        // The null check covers calls after dispose(), which sets iabHelper to null.
        if (iabHelper != null) {
            iabHelper.logDebug("BillingHelper");
        }
        return;
    }

    /**
     * Logs with Log.d
     *
     * @param s  Tag
     * @param s2 Message
     */
    final void log(final String s, final String s2) {
        if (this.debugLogging) {
            Log.d(s, s2);
        }
    }

    public final void startSetup() {
        // Ignored while busy, that is, from a successful setup until the inventory query succeeds.
        if (!busy) {
            iabHelper.startSetup(this.setupFinishedListener);
        }
    }

    /**
     * Other methods except stop() dereference iabHelper, so they must not be called after this.
     */
    public final void dispose() {
        if (this.iabHelper != null) {
            this.iabHelper.dispose();
            this.iabHelper = null;
        }
        this.context = null;
    }

    /**
     * Is purchased
     *
     * @param sku SKU
     * @return Purchased
     */
    public final boolean isPurchased(final String sku) {
        // Reads only the local flag and makes no billing service call, so the result reflects the
        // last purchase or inventory restore that was written.
        return this.settings.isPurchased(sku);
    }

    /**
     * Runs queryInventory synchronously on the calling thread, requesting details for this one
     * SKU. The price string is cached via savePrice so getPrice can return it later without a
     * query. If no details come back, nothing is saved, and an ArchiveException is logged and
     * swallowed.
     */
    public final void queryPrice(final String s) {
        final List<String> list = new ArrayList<>();
        list.add(s);
        try {
            final SkuDetails skuDetails = this.iabHelper.queryInventory(true, list).getSkuDetails(s);
            if (skuDetails != null) {
                final String price = skuDetails.price;
                this.settings.savePrice(s, price);
                this.log("BillingHelper", s + " price = " + price);
            }
        } catch (ArchiveException ex) {
            this.log("BillingHelper", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Reads only the value cached by queryPrice; no query happens here.
     */
    public final String getPrice(final String s) {
        return StringUtils.nullToEmpty(this.settings.getPrice(s));
    }

    /**
     * Passes an activity result to the billing helper
     *
     * @param requestCode Request code
     * @param resultCode  Result code
     * @param intent      Intent
     */
    public final boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Forwards unchanged to IabHelper and returns its boolean as is.
        return this.iabHelper.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Notifications from the listeners above; every call site checks callback for null, so null
     * may be passed to the constructor.
     */
    public interface BillingCallback {
        public void onSetupDone();

        public void onInventoryLoaded();

        public void onPurchased();
    }
}
