/*
 * Handles the end card's scheme action once the web view delivers a value, and ignores the value
 * itself. It first hands the stored scheme to IntentLauncher.openScheme. It then builds a page
 * string from encodedKey and loads it into the same end card view. Any exception from either step,
 * including a bad array length or index, is caught, logged, and turned into the view's fallback.
 */
package com.velraria.info;

import android.webkit.ValueCallback;

final class EndcardSchemeCallback
    implements ValueCallback
{

    @Override
    public final void onReceiveValue(Object result)
    {
        try
        {
            // The scheme opens first. If it throws, no page is loaded and the view falls back
            // instead.
            IntentLauncher.openScheme(webView.getContext(), scheme);
            VpaidLayout.EndcardWebView view = webView;
            byte last = encodedKey[13];
            byte middle = encodedKey[6];
            // Length and starting byte come from encodedKey[6]; reading starts at index
            // encodedKey[13] + 5. Each next byte is the previous minus encodedKey[k] minus 1.
            int length = 11 - middle * 2;
            int value = middle * 3 + 101;
            // Starts at -1 because each pass increments index before writing, so the first byte
            // lands at position 0.
            int index = -1;
            int keyIndex = last + 4;
            byte abyte0[] = encodedKey;
            byte abyte1[] = new byte[length];
            int lastIndex = length - 1;
            // decode the page string from the key bytes
            if (abyte0 == null)
            {
                value = -value + keyIndex - 1;
            }
            while (true)
            {
                keyIndex++;
                index++;
                // The first byte written is the starting value; each later byte subtracts one key
                // entry from the running value.
                abyte1[index] = (byte)value;
                if (index == lastIndex)
                {
                    // The page string is loaded only after all length bytes are written, then
                    // control returns without going to the fallback.
                    VpaidLayout.EndcardWebView.loadPage(view, (new String(abyte1, 0)).intern());
                    return;
                }
                value = -abyte0[keyIndex] + value - 1;
            }
        }
        catch (Exception exception)
        {
            AdLog.warnThrowable("Exception", exception);
            // Runs for failures from openScheme and from the page decoding alike.
            webView.fallback();
        }
    }

    final VpaidLayout.EndcardWebView webView;
    /**
     * Passed unchanged to IntentLauncher.openScheme on every delivered value.
     */
    private final String scheme;
    private static final byte encodedKey[] = {
        125, 113, 106, -64, -10, 9, 0, 1, -18, 13, 
        32, -31, -12, -1
    };
    private static int keyOffset = 217;

    EndcardSchemeCallback(VpaidLayout.EndcardWebView view, String schemeUrl)
    {
        webView = view;
        scheme = schemeUrl;
    }
}
