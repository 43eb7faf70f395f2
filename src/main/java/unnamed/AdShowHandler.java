/*
 * Reacts to show-lifecycle events for one ad request and turns each event into a numbered
 * ControllerTask that runs on the owning controller's executor. A show request first asks the
 * global listener, when one is set, whether to display: ad type 0 asks the interstitial check,
 * type 1 the rewarded check, and other types display by default. A declined show queues task code
 * 7, the same task a timeout queues. A reported display queues code 5, and a load failure
 * publishes message 11 and then queues code 6 with the error.
 */
package unnamed;

final class AdShowHandler implements AdEventListener {
    private final AdController owner;
    private final AdRequest request;

    AdShowHandler(AdController owner, AdRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onShowRequested(ShowState state) {
        // The status is set before the listener is asked, so it stays 1 even when the show is
        // declined.
        state.status = 1;
        boolean shouldDisplay = true;
        if (AdListeners.listener != null) {
            switch (owner.adUnit.adType) {
                case 0:
                    shouldDisplay = AdListeners.listener.shouldDisplayInterstitial(request.placement);
                    break;
                case 1:
                    shouldDisplay = AdListeners.listener.shouldDisplayRewardedVideo(request.placement);
                    break;
                default:
                    break;
            }
        }
        
        if (shouldDisplay) {
            owner.messageFactory.onShow(state);
            // Only interstitials whose load status and placement mode are both not 1 are reported
            // as displayed right away; every other accepted show returns without queuing any task.
            if (owner.adUnit.adType == 0 && state.loadStatus != 1 && state.placementConfig.mode != 1) {
                onDisplayed(state);
                return;
            }
        } else {
            AdController.ControllerTask task = owner.new ControllerTask(7, request.placement, request, null);
            owner.executor.execute(task);
        }
    }

    @Override
    public final void onTimeout() {
        AdController.ControllerTask task = owner.new ControllerTask(7, request.placement, request, null);
        owner.executor.execute(task);
    }

    @Override
    public final void onDisplayed(ShowState showState) {
        showState.displayed = true;
        AdController.ControllerTask task = owner.new ControllerTask(5, request.placement, request, null);
        owner.executor.execute(task);
    }

    @Override
    public final void onLoadFailed(ShowState showState, ErrorCodes.AdError error) {
        // The failure message carries the show state and is published before the code 6 task is
        // queued.
        MessageFactory.AdMessage message = owner.messageFactory.new AdMessage(11);
        message.showState = showState;
        MessageBus.publish(message);
        AdController.ControllerTask task = owner.new ControllerTask(6, request.placement, request, error);
        owner.executor.execute(task);
    }
}
