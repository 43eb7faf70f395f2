/*
 * Stand-in for the store details of a SKU (part of the billing helper stand-in).
 */
package unnamed;

public class SkuDetails {
    public String price;
}
