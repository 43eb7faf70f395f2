/*
 * Moves Vungle playback events for one view onto the main thread. There, start is reported as a
 * received ad, unavailability as a failure, and a successfully viewed end as onShowAdScreen. End
 * and unavailability also recycle the VunglePub back into VungleSupport's pool.
 */
package com.nordenor.android.sdk.listeners;

import android.os.Handler;
import android.os.Looper;

import com.nordenor.android.sdk.networks.adapters.VungleSupport;
import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class ClientVungleEventListener extends AbstractListener implements EventListener {
	
	/**
	 * Static and bound to the main looper, so every instance posts its reports and cleanup to the
	 * UI thread, whatever thread the SDK calls from.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AbstractAdClientView adClientView;
    private final String applicationId;
    private final VunglePub vunglePub;

	public ClientVungleEventListener(AbstractAdClientView adClientView, String applicationId, VunglePub vunglePub) {
	    super(AdNetwork.VUNGLE);
		this.adClientView = adClientView;
		this.applicationId = applicationId;
		this.vunglePub = vunglePub;
	}

	@Override
	public void onAdEnd(boolean wasSuccessfulView) {
		// Recycling is posted before the report, so on the same looper the cleanup runs first.
		recycle();
		if (wasSuccessfulView) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onShowAdScreen(adClientView);
				}
			});
		}
	}

	@Override
	public void onAdStart() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onReceivedAd(adClientView);
			}
		});
	}

	@Override
	public void onAdUnavailable(String reason) {
		recycle();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onFailedToReceiveAd(adClientView);
			}
		});
	}

	@Override
	public void onCachedAdAvailable() {
		// do nothing
	}

	@Override
	public void onVideoView(boolean isCompletedView, int watchedMillis,
			int videoDurationMillis) {
		// do nothing
	}
	
	private void recycle() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				vunglePub.setEventListener(null);
				vunglePub.onPause();
				// putIfAbsent keeps any instance already pooled under this application id, so the
				// pool holds at most one per id.
				VungleSupport.vunglePubPool.putIfAbsent(applicationId, vunglePub);
			}
		});
	}

}
