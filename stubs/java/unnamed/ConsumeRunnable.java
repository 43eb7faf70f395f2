/*
 * Stand-in for the billing helper's background consume (part of the billing helper stand-in):
 * consumes the purchases on its thread, then reports back through the handler.
 */
package unnamed;

import android.os.Handler;

import java.util.List;

public class ConsumeRunnable implements Runnable {
    private final IabHelper helper;
    private final List<Purchase> purchases;
    private final IabHelper.OnConsumeListener listener;
    private final Handler handler;

    public ConsumeRunnable(IabHelper helper, List<Purchase> purchases,
                           IabHelper.OnConsumeListener listener, Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (Purchase purchase : purchases) {
            helper.consume(purchase);
        }
        helper.flagEndAsync();
        if (!helper.isDisposed() && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeFinished();
                }
            });
        }
    }
}
