/*
 * Callbacks for received ads, failed requests and opened ad screens. startClickSync calls
 * onShowAdScreen after a click sync.
 */
package com.nordenor.android.sdk.listeners;

import com.nordenor.android.sdk.view.AbstractAdClientView;

public interface ClientAdListener {

	public void onShowAdScreen(AbstractAdClientView adClientView);

	public void onFailedToReceiveAd(AbstractAdClientView adClientView);

	public void onReceivedAd(AbstractAdClientView adClientView);
}
