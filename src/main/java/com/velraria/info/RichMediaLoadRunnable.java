/*
 * Posted to the AdView's handler, so loadRichMediaAd() runs on that handler's thread once a script
 * download attempt ends.
 */
package com.velraria.info;

final class RichMediaLoadRunnable implements
		java.lang.Runnable {

	final MraidJsLoader loader;

	RichMediaLoadRunnable(MraidJsLoader jsLoader) {
		this.loader = jsLoader;
	}

	@Override
	public final void run() {
		loader.adView.loadRichMediaAd();

	}
}
