/*
 * Stand-in for an in-app purchase (part of the billing helper stand-in).
 */
package unnamed;

public class Purchase {
    public final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }
}
