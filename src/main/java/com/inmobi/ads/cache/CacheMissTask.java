/*
 * Handles one URL on a worker thread by looking up its asset record, then either passing the
 * record back to the store or asking the store to try caching it.
 */
package com.inmobi.ads.cache;

final class CacheMissTask implements Runnable {
    final AssetStore assetStore;
    final String     url;

    CacheMissTask(AssetStore store, String assetUrl) {
        assetStore = store;
        url = assetUrl;
    }

    @Override
    public final void run() {
        d cacheDao = assetStore.a_4;
        // When the lookup returns null the task ends without doing anything.
        a asset = d.a(url);
        if (asset != null) {
            // If this check passes, the caching attempt below is skipped.
            if (asset.a()) {
                assetStore.a_(asset);
                return;
            }
            // The store's static check decides which of the two messages is built.
            if (AssetStore.a(assetStore, asset, assetStore.r)) {
                String tag = AssetStore.f;
                StringBuilder sb = new StringBuilder();
                sb.append("Cache miss; attempting to cache asset: ");
                sb.append(url);
            } else {
                String tag = AssetStore.f;
                StringBuilder sb = new StringBuilder();
                sb.append("Cache miss; but already attempting: ");
                sb.append(url);
            }
        }
    }
}
