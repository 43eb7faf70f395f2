/*
 * Connects AdView to the script download. onFailure() starts MraidJsDownloader on a max-priority
 * thread named mraid, and onResult() ignores its argument and posts loadRichMediaAd(). If the
 * thread cannot start, the ad loads at once.
 */
package com.velraria.info;

final class MraidJsLoader implements ResultCallback<String> {

	final AdView adView;

	MraidJsLoader(AdView adView) {
		this.adView = adView;
	}

	@Override
	public final void onResult( final String result) {
		RichMediaLoadRunnable adLoader = new RichMediaLoadRunnable(
				this);
		adView.handler.post(adLoader);
	}

	@Override
	public final void onFailure() {
		try {
			MraidJsDownloader mraidJsDownloader = new MraidJsDownloader(
					this);
			Thread thread = new Thread(mraidJsDownloader,
					"mraid");
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

		} catch (Exception hException) {
			AdLog.warnThrowable(
					"Error while getting mraid: ",
					hException);

			RichMediaLoadRunnable adLoader = new RichMediaLoadRunnable(
					this);
			adView.handler.post(adLoader);
		}
	}
}
