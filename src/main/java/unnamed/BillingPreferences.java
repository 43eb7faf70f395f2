/*
 * A process-wide singleton over one SharedPreferences file, "BILLING_SETTINGS". It holds a boolean
 * per purchased SKU, an int count for consumable SKUs written by BillingHelper, and a price string
 * per SKU under a "price=" prefix. Each method reopens the file from the stored context and
 * commits writes synchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Billing preferences
 */
public final class BillingPreferences {
    /**
     * Created by the first getInstance call and reused afterwards, so the first caller's Context
     * is held for the life of the process.
     */
    private static BillingPreferences instance;
    Context context;

    private BillingPreferences(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, creating it on first use
     *
     * @param context Context
     * @return Instance
     */
    public static BillingPreferences getInstance(Context context) {
        // Later calls ignore their context argument.
        if (instance == null) {
            instance = new BillingPreferences(context);
        }
        return instance;
    }

    /**
     * Marks product as purchased
     *
     * @param sku       SKU
     * @param purchased Purchased
     */
    public final void setPurchased(String sku, boolean purchased) {
        final SharedPreferences settings = this.context.getSharedPreferences("BILLING_SETTINGS", 0);
        final SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(sku, purchased);
        edit.commit();
    }

    public final boolean isPurchased(final String s) {
        final SharedPreferences settings = this.context.getSharedPreferences("BILLING_SETTINGS", 0);
        // An empty file returns false early; otherwise getBoolean with default false gives false
        // for a missing key.
        if (settings.getAll().size() == 0) {
            return false;
        } else {
            return settings.getBoolean(s, false);
        }
    }

    public final void savePrice(final String s, final String s2) {
        final SharedPreferences settings = this.context.getSharedPreferences("BILLING_SETTINGS", 0);
        final SharedPreferences.Editor edit = settings.edit();
        // The prefix keeps price entries apart from the entry stored under the bare SKU; for
        // example, SKU "a" is stored as "price=a". String.valueOf turns a null SKU into "null".
        edit.putString("price=" + String.valueOf(s), s2);
        edit.commit();
    }

    public final String getPrice(final String s) {
        final SharedPreferences settings = this.context.getSharedPreferences("BILLING_SETTINGS", 0);
        // Returns null when nothing is stored, the same as for a missing key.
        if (settings.getAll().size() == 0) {
            return null;
        } else {
            return settings.getString("price=" + String.valueOf(s), null);
        }
    }
}
