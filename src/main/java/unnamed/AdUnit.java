/*
 * Holds the fixed settings of one ad unit and relays ad events for it to the optional global
 * listener. The adType value chooses which family of listener callbacks is used: 0 for
 * interstitial, 1 for rewarded video and 2 for in-play. In-play units only receive cache and
 * load-failure callbacks. CallbackRunnable pairs an event code with a placement and an optional
 * error, and its run method sends them to the matching handler. Each handler does nothing when no
 * listener is registered, and unknown event codes or ad types are ignored.
 */
package unnamed;

public final class AdUnit {
    public final int adType;
    public final String bidId;
    public final boolean isBidding;
    public final boolean isCached;
    public final String placement;
    public final String sourceName;
    public final String tag;
    public final String instanceId;

    public AdUnit(int adType, String instanceId, String placement, String bidId, String sourceName, String tag, boolean isBidding, boolean isCached) {
        this.adType = adType;
        this.instanceId = instanceId;
        this.placement = placement;
        this.bidId = bidId;
        this.sourceName = sourceName;
        this.tag = tag;
        this.isBidding = isBidding;
        this.isCached = isCached;
    }

    /**
     * The key joins the placement and a surface tag with a hyphen. For example, placement "main"
     * with status 1 gives "main-web", and any other status gives "main-native". A null placement
     * is formatted as "null".
     */
    public final String buildCacheKey(int status) {
        String uaIdentifier = status == 1 ? "web" : "native";
        return String.format("%s-%s", placement, uaIdentifier);
    }

    /**
     * Only interstitial units with a registered listener are checked, and the check uses the
     * placement argument rather than the field. Every other case allows the request.
     */
    public final boolean isRequestAllowed(String placement) {
        if (AdListeners.listener != null && adType == 0) {
            return AdListeners.listener.shouldRequestInterstitial(placement);
        }
        return true;
    }

    /**
     * This is a non-static inner class, so it reads adType from the enclosing AdUnit and has to be
     * created through an instance of it. The error is only read for event code 4.
     */
    public final class CallbackRunnable implements Runnable {
        private final int eventType;
        private final String placementId;
        private final ErrorCodes.AdError error;

        public CallbackRunnable(int eventType, String placementId, ErrorCodes.AdError error) {
            this.eventType = eventType;
            this.placementId = placementId;
            this.error = error;
        }

        @Override
        public final void run() {
            // The event codes are 0 for cache, 1 for click, 2 for close, 3 for dismiss, 4 for
            // error and 5 for display; any other code does nothing.
            switch (eventType) {
                case 0:
                    handleCache(placementId);
                    break;
                case 1:
                    handleClick(placementId);
                    break;
                case 2:
                    handleClose(placementId);
                    break;
                case 3:
                    handleDismiss(placementId);
                    break;
                case 4:
                    handleError(placementId, error);
                    break;
                case 5:
                    handleDisplay(placementId);
                    break;
            }
        }

        private void handleCache(String placementId) {
            if (AdListeners.listener != null) {
                switch (adType) {
                    case 0:
                        AdListeners.listener.didCacheInterstitial(placementId);
                        break;
                    case 1:
                        AdListeners.listener.didCacheRewardedVideo(placementId);
                        break;
                    // Only the cache and error handlers have an in-play case. Click, close,
                    // dismiss and display events for type 2 reach no listener method.
                    case 2:
                        AdListeners.listener.didCacheInPlay(placementId);
                        break;
                }
            }
        }

        private void handleClick(String placementId) {
            if (AdListeners.listener != null) {
                switch (adType) {
                    case 0:
                        AdListeners.listener.didClickInterstitial(placementId);
                        break;
                    case 1:
                        AdListeners.listener.didClickRewardedVideo(placementId);
                        break;
                }
            }
        }

        private void handleClose(String placementId) {
            if (AdListeners.listener != null) {
                switch (adType) {
                    case 0:
                        AdListeners.listener.didCloseInterstitial(placementId);
                        break;
                    case 1:
                        AdListeners.listener.didCloseRewardedVideo(placementId);
                        break;
                }
            }
        }

        private void handleDismiss(String placementId) {
            if (AdListeners.listener != null) {
                switch (adType) {
                    case 0:
                        AdListeners.listener.didDismissInterstitial(placementId);
                        break;
                    case 1:
                        AdListeners.listener.didDismissRewardedVideo(placementId);
                        break;
                }
            }
        }

        private void handleDisplay(String placementId) {
            if (AdListeners.listener != null) {
                switch (adType) {
                    case 0:
                        AdListeners.listener.didDisplayInterstitial(placementId);
                        break;
                    case 1:
                        AdListeners.listener.didDisplayRewardedVideo(placementId);
                        break;
                }
            }
        }

        /**
         * The error is passed to the listener unchanged, even when it is null.
         */
        private void handleError(String placementId, ErrorCodes.AdError error) {
            if (AdListeners.listener != null) {
                switch (adType) {
                    case 0:
                        AdListeners.listener.didFailToLoadInterstitial(placementId, error);
                        break;
                    case 1:
                        AdListeners.listener.didFailToLoadRewardedVideo(placementId, error);
                        break;
                    case 2:
                        AdListeners.listener.didFailToLoadInPlay(placementId, error);
                        break;
                }
            }
        }

    }
}
