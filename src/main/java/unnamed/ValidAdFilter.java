package unnamed;

public final class ValidAdFilter implements AdFilter {

    @Override
    public final boolean accept (Ad instance) {
        if(instance == null)
            return false;
        // A non-empty image URL accepts at once, skipping every later check, including the cache.
        if(instance.getImageUrl() != null && !instance.getImageUrl().isEmpty()) {
            return true; // return true, if valid imageURL is present.
        }

        if (instance.getImpressionUrl() == null || instance.getImpressionUrl().length() == 0) {
            return false;
        }

        if (instance.getLabel() == null || instance.getLabel().length() == 0) {
          return false;
        }
        
        // Discard ads where landing url is not http(s)
        if (instance.getLandingUrl() != null && instance.getLandingUrl().length() != 0) {
            // A missing or empty landing URL passes. The scheme prefix check is case-sensitive.
            if (!(instance.getLandingUrl().startsWith("http://") || instance.getLandingUrl().startsWith("https://"))) {
                return false;
            }
        }

        if (instance.getClickUrl() == null || instance.getClickUrl().length() == 0) {
            return false;
        }
        
        // Discard ads where Click url is not http(s)
        if (!(instance.getClickUrl().startsWith("http://") || instance.getClickUrl().startsWith("https://"))) {
            return false;
        }
        
        // The shared cache is created on first use.
        if (UrlCache.instance == null) {
            UrlCache.instance = new UrlCache();
        }
        UrlCache cache = UrlCache.instance;
        // Discard ads whose asset key is already known to the cache
        String assetKey = instance.getAssetKey();
        // A null asset key always passes.
        if (assetKey != null && cache.keys.contains(assetKey)) {
            return false;
        }
       
        return true;
    }
}
