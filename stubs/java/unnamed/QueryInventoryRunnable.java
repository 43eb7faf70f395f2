/*
 * Stand-in for the billing helper's background inventory query (part of the billing helper
 * stand-in): queries on its thread, then reports back through the handler.
 */
package unnamed;

import android.os.Handler;

/**
 * Queries with a fixed false and null, whereas the billing helper's queryInventoryAsync passes on
 * the caller's querySkuDetails and moreSkus.
 */
public class QueryInventoryRunnable implements Runnable {
    private final IabHelper helper;
    private final IabHelper.OnInventoryListener listener;
    private final Handler handler;

    public QueryInventoryRunnable(IabHelper helper, IabHelper.OnInventoryListener listener, Handler handler) {
        this.helper = helper;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = helper.queryInventory(false, null);
        } catch (ArchiveException ex) {
            result = ex.info;
        }
        helper.flagEndAsync();
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        if (!helper.isDisposed() && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }
    }
}
