/*
 * Downloads a script over HTTP on its own thread, stores its text through DeviceInfo.setLocale(),
 * and then has the AdView load its rich media ad. MraidJsLoader starts it. A RichMediaLoadRunnable
 * is posted to the AdView's handler after a stored script and also after any failure, so the rich
 * media ad loads with or without the script.
 */
package com.velraria.info;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class MraidJsDownloader implements
		java.lang.Runnable {

	final MraidJsLoader loader;

	MraidJsDownloader(MraidJsLoader jsLoader) {
		this.loader = jsLoader;
	}

	@Override
	public final void run() {
		boolean isSuccess = false;

		HttpURLConnection conn = null;
		String resp;

		try {

			// The same validation used for ad requests; if it throws, nothing is downloaded and
			// the fallback post below still happens.
			HttpTask.validate(loader.adView.getContext());
			AdLog.info("Getting mraid>>>>");
			// The decoded text is base64 that DeviceInfo turns into the URL.
			URL httpUrl = new URL(DeviceInfo.decodeBase64(decodeString(encodedBytes[28],
					-encodedBytes[5], -encodedBytes[5]).intern()));

			conn = (HttpURLConnection) httpUrl
					.openConnection();
			conn.setRequestMethod(decodeString(-encodedBytes[5], encodedBytes[28], encodedBytes[28]).intern());
			// 15-second connect and read timeouts bound how long the rich media ad waits before
			// the fallback load.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.connect();
			int codeNo = conn.getResponseCode();
			if (codeNo == HttpURLConnection.HTTP_OK) {

				InputStream inputStream = conn
						.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								inputStream));
				StringBuilder builder = new StringBuilder();
				String line;
				// Every line gets a "\n", so line endings become LF and the text ends with one.
				while ((line = reader.readLine()) != null) {
					builder.append(line).append(
							"\n");
				}
				reader.close();
				inputStream.close();
				resp = builder.toString();
				if (resp == null || resp.isEmpty()) {
					AdLog.warn("Invalid js file.");
				} else {
					// Stored only when non-empty; AdView.parseAd() downloads again while this
					// value is empty.
					DeviceInfo.setLocale(resp);
					RichMediaLoadRunnable adLoader = new RichMediaLoadRunnable(
							loader);
					loader.adView.handler.post(adLoader);
					isSuccess = true;
				}
			} else {
				AdLog.info("Status Code: "
						+ conn.getResponseCode());
				AdLog.info("HTTP Reason: "
						+ conn.getResponseMessage());
			}
		} catch (Exception hException) {
			AdLog.warnThrowable(
					"Error in native mraid: ",
					hException);
		} finally {

			// Runs on every path, so the connection is released before the fallback post.
			if (conn != null) {
				conn.disconnect();
			}
		}

		// On success the rich media ad has already been scheduled
		if (!isSuccess) {
			// The failure path still loads the rich media ad, only without a newly stored script.
			RichMediaLoadRunnable adLoader = new RichMediaLoadRunnable(
					loader);
			loader.adView.handler.post(adLoader);
		}
	}
	
	private static final byte[] encodedBytes = {
        125, 113, 106, -64, -36, -1, -45, 40, -42, 32, -4, -53, -37, 9, 38, -31, -39, -25, 53, -32, -40, -12, 34, -50, 22, -50, 31, -24, 0, -55, -28, 39, -60, 42, 3, -39, -50, -4, 48, -51, -37, -12, 61, -43, -13, 10, -12, -42, 22, -8, -1, -13, 4
    };
    private static int seed = 197;
    
    /**
     * Length is 48 - 45·size, reading starts at 51 - 47·start, and the first character is first·26
     * + 71. Each next character is the input byte plus the previous value plus 11; for example,
     * size 1 gives 3 characters. The result is not interned here, so callers call intern().
     */
    private static String decodeString(int size, int start, int first) {
        int magicKey = first * 26 + 71;
        int length = 48 - size * 45;
        int startIdx = 51 - start * 47;
        byte[] cInput = encodedBytes;

        byte[] cResult = new byte[length];
        int last = length - 1;

        int outputIdx;
        int inputIdx;
        if (cInput == null) {
            outputIdx = 0;
            inputIdx = startIdx;
            inputIdx++;
            magicKey = magicKey + startIdx + 11;
        } else {
            outputIdx = 0;
            inputIdx = startIdx;
        }

        while (true) {
            cResult[outputIdx] = (byte) magicKey;

            if (outputIdx == last) {
                return new String(cResult, 0);
            }

            outputIdx++;
            byte next = cInput[inputIdx];
            inputIdx++;
            magicKey = next + magicKey + 11;
        }
    }
}
