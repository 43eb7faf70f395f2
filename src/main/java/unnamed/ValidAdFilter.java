package unnamed;

public final class ValidAdFilter implements AdFilter {

    @Override
    public final boolean accept (Ad ad) {
        if(ad == null)
            return false;
        // A non-empty image URL accepts at once, skipping every later check, including the cache.
        if(ad.getImageUrl() != null && !ad.getImageUrl().isEmpty()) {
            return true; // return true, if valid imageURL is present.
        }

        if (ad.getImpressionUrl() == null || ad.getImpressionUrl().length() == 0) {
            return false;
        }

        if (ad.getLabel() == null || ad.getLabel().length() == 0) {
          return false;
        }
        
        // Discard ads where landing url is not http(s)
        if (ad.getLandingUrl() != null && ad.getLandingUrl().length() != 0) {
            // A missing or empty landing URL passes. The scheme prefix check is case-sensitive.
            if (!(ad.getLandingUrl().startsWith("http://") || ad.getLandingUrl().startsWith("https://"))) {
                return false;
            }
        }

        if (ad.getClickUrl() == null || ad.getClickUrl().length() == 0) {
            return false;
        }
        
        // Discard ads where Click url is not http(s)
        if (!(ad.getClickUrl().startsWith("http://") || ad.getClickUrl().startsWith("https://"))) {
            return false;
        }
        
        // The shared cache is created on first use.
        if (UrlCache.instance == null) {
            UrlCache.instance = new UrlCache();
        }
        UrlCache cache = UrlCache.instance;
        // Discard ads whose asset key is already known to the cache
        String assetKey = ad.getAssetKey();
        // A null asset key always passes.
        if (assetKey != null && cache.keys.contains(assetKey)) {
            return false;
        }
       
        return true;
    }
}
