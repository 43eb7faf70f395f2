/*
 * Holds one lazily created chain of ad filters, a ValidAdFilter followed by an InstalledAppFilter,
 * and its filter method returns a new list keeping, in input order, only the ads that every filter
 * accepts.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class AdFilterChain {
    private static AdFilterChain instance = null;
    private LinkedList<AdFilter> filters;
    
    protected AdFilterChain() {
        filters = new LinkedList<AdFilter>();
        addFilter(new ValidAdFilter());
        addFilter(new InstalledAppFilter());
    }

    private void addFilter(AdFilter filter) {
        filters.add(filter);
    }

    public static AdFilterChain getInstance() {
        if(instance == null) {
            instance = new AdFilterChain();
        }
        return instance;
    }
    
    /**
     * Filters out invalid ads in a list of ads
     * 
     * @param ads
     * @return List of Ads
     */
    public final List<Ad> filter (List<Ad> ads) {
        // With no filters, or a null or empty list, the same list object is returned instead of a
        // new one, so null input yields null.
        if(filters.size() == 0 || ads == null || ads.size() == 0)
            return ads;
        List<Ad> validList = new ArrayList<Ad>();
        for(Ad ad : ads) {
            boolean validAd = true;
            for(AdFilter filter : filters) {
                // Filters run in insertion order, and the first rejection ends the check so later
                // filters are skipped.
                if(! filter.accept(ad)) {
                    validAd = false;
                    break;
                }
            }
            if(validAd)
                validList.add(ad);
        }
        return validList;
    }
}
