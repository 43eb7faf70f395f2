package unnamed;

/**
 * Decides whether an ad is accepted.
 */
public interface AdFilter {
    /**
     * Return true to keep the ad; the chain drops it on the first false.
     */
    public abstract boolean accept(Ad ad);
}
