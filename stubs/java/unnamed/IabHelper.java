/*
 * Stand-in for the in-app billing helper (the Play billing service is not to be had here). It
 * talks to no store: setup succeeds, the inventory holds only what was bought here, and a
 * purchase flow is refused (user cancelled) unless a test's own call approved that SKU first.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** SKUs whose purchase a test approved; only approveForTest adds to it. */
    private static final Set<String> approved = new HashSet<>();
    /** Purchases made here and not yet consumed. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    private final Context context;
    private final String publicKey;
    private boolean debugLog;
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public IabHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /** Test hook: the store accepts the next purchase flows for this SKU. */
    public static synchronized void approveForTest(String sku) {
        approved.add(sku);
    }

    /** Test hook: forgets approvals and purchases. */
    public static synchronized void resetForTest() {
        approved.clear();
        owned.clear();
    }

    public void startSetup(OnSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (approved.contains(sku)) {
                purchase = new Purchase(sku);
                owned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            }
        }
        flagEndAsync();
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    /** No purchase flow of this stand-in goes through an activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws ArchiveException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            inventory.purchases.putAll(owned);
        }
        return inventory;
    }

    void consume(Purchase purchase) {
        checkNotDisposed();
        checkSetupDone("consume");
        synchronized (IabHelper.class) {
            owned.remove(purchase.sku);
        }
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    boolean isDisposed() {
        return disposed;
    }

    public void logDebug(String message) {
        if (debugLog) {
            Log.d("IabHelper", message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeListener {
        void onConsumeFinished();
    }
}
