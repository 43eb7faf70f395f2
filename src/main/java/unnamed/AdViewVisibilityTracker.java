/*
 * Decides when an ad view has been on screen, large enough and for long enough, and then reports
 * an impression to the listener. Each pre-draw pass posts a delayed check on the main thread. A
 * check that does not pass posts itself again after the configured interval, and one that passes
 * stops tracking and calls the listener. The tracked view, thresholds and observer reference are
 * public fields that the checks read; this class sets them only in stopTracking, which clears
 * them.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.lang.ref.WeakReference;

public final class AdViewVisibilityTracker {
	private final Handler handler;
	public final Object lock = new Object();
	public final SettingsProvider2 settings;

	public View view;
	final Rect visibleRect = new Rect();
	/**
	 * Long.MIN_VALUE means the view has not yet been seen as viewable; the first viewable check
	 * stores the current uptime here.
	 */
	long viewableStartTime = Long.MIN_VALUE;
	/**
	 * Minimum visible area in square dp, compared with the visible rectangle's width times height
	 * after each side is converted from pixels.
	 */
	public int minViewableArea;
	/**
	 * Milliseconds of uptime that must pass after viewableStartTime before the impression fires.
	 */
	public long minViewableDuration;
	public WeakReference<ViewTreeObserver> observerRef;

	private final Runnable checkVisibilityTask;

	public final ViewTreeObserver.OnPreDrawListener preDrawListener;

	public interface ImpressionListener {
		void onLogVisibilityImpression();
	}

	public AdViewVisibilityTracker(final MaxAdView adView, SettingsProvider2 settingsProvider, final ImpressionListener listener) {
		settings = settingsProvider;
		handler = new Handler(Looper.getMainLooper());
		checkVisibilityTask = new Runnable() {
			@Override
			public final void run() {
				boolean viewable = false;
				if (AdViewVisibilityTracker.this.view == null) {
					return;
				}
				AdViewVisibilityTracker adViewVisibilityTracker = AdViewVisibilityTracker.this;
				View rootView = adView;
				View view = adViewVisibilityTracker.view;
				// The parent check is on adView, not on the tracked view.
				if (view != null && view.getVisibility() == View.VISIBLE && rootView.getParent() != null && view.getWidth() > 0 && view.getHeight() > 0) {
					// getGlobalVisibleRect returns false when no part of the view is on screen,
					// which leaves viewable false.
					if (view.getGlobalVisibleRect(adViewVisibilityTracker.visibleRect)) {
						// Example: at density 2, a visible rect of 640 by 100 px is 320 by 50 dp,
						// area 16000, which passes when minViewableArea is 16000 or less.
						if (AppLovinSdkUtils.pxToDp(view.getContext(), adViewVisibilityTracker.visibleRect.width()) * AppLovinSdkUtils.pxToDp(view.getContext(), adViewVisibilityTracker.visibleRect.height()) >= adViewVisibilityTracker.minViewableArea) {
							viewable = true;
						}
					}
				}
				if (viewable) {
					if (adViewVisibilityTracker.viewableStartTime == Long.MIN_VALUE) {
						adViewVisibilityTracker.viewableStartTime = SystemClock.uptimeMillis();
					}
					// Example: first viewable at uptime 1000 with a 1000 ms minimum, a check at
					// 1500 gives 500 and posts itself again, while one at 2000 fires.
					if (SystemClock.uptimeMillis() - adViewVisibilityTracker.viewableStartTime >= adViewVisibilityTracker.minViewableDuration) {
						viewable = true;
					} else {
						viewable = false;
					}
				} else {
					viewable = false;
				}
				if (viewable) {
					// Tracking stops before the listener runs, so later checks find view null and
					// return early.
					AdViewVisibilityTracker.this.stopTracking();
					listener.onLogVisibilityImpression();
					return;
				}
				AdViewVisibilityTracker.this.handler.postDelayed(AdViewVisibilityTracker.this.checkVisibilityTask, AdViewVisibilityTracker.this.settings.get(Constants.VISIBILITY_CHECK_INTERVAL));
			}
		};

		preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			public final boolean onPreDraw() {
				// Returning true lets the draw go ahead; the check is only scheduled here, not run
				// inline.
				AdViewVisibilityTracker.this.handler.postDelayed(AdViewVisibilityTracker.this.checkVisibilityTask, AdViewVisibilityTracker.this.settings.get(Constants.VISIBILITY_CHECK_INTERVAL));
				return true;
			}
		};
	}

	public final void stopTracking() {
		synchronized (lock) {
			// Handler.postDelayed queues its runnable with message code 0, so this drops any
			// visibility check still waiting.
			handler.removeMessages(0);
			if (observerRef != null) {
				ViewTreeObserver viewTreeObserver = observerRef.get();
				if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
					viewTreeObserver.removeOnPreDrawListener(preDrawListener);
				}
				// Clearing the weak reference after unregistering makes a later stopTracking skip
				// the observer step.
				observerRef.clear();
			}
			viewableStartTime = Long.MIN_VALUE;
			view = null;
		}
	}


}
