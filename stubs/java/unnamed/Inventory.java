/*
 * Stand-in for the billing inventory (part of the billing helper stand-in): the owned purchases
 * and the store details of SKUs by SKU.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
