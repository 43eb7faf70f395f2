/*
 * Handles the end card's share action once the web view delivers a value, and ignores the value
 * itself. IntentLauncher.shareText runs first with the stored subject and text. A fixed 10-byte
 * page string is then built from encodedKey and loaded into the same end card view through
 * EndcardWebView.loadPage. Any exception is logged and triggers the view's fallback, so a failed
 * share skips the page load.
 */
package com.velraria.info;

import android.webkit.ValueCallback;

final class EndcardShareCallback
    implements ValueCallback
{

    @Override
    public final void onReceiveValue(Object result)
    {
        // start and step feed only the null-key branch. With the key present, value restarts at
        // 101.
        int start = 101;
        try
        {
            int step = 3;
            int index = 0;
            // Sharing runs first. If it throws, no page is loaded and the view falls back instead.
            IntentLauncher.shareText(webView.getContext(), subject, text);
            VpaidLayout.EndcardWebView view = webView;
            byte abyte0[] = encodedKey;
            // The length is fixed at 10 bytes, matching the loop's exit test on next.
            byte abyte1[] = new byte[10];
            int keyIndex;
            int value;
            // decode the page string from the key bytes
            if (abyte0 == null)
            {
                keyIndex = 3;
                value = start + step + 4;
            } else
            {
                keyIndex = 3;
                value = 101;
                index = 0;
            }
            while (true)
            {
                // Builds 10 bytes. The first is 101, and each next one is the previous plus 4 plus
                // encodedKey[k], for k from 4 to 12. That stays inside the 13-entry key.
                int next = index + 1;
                abyte1[index] = (byte)value;
                if (next == 10)
                {
                    // Bytes become chars 0 to 255 with a zero high byte, and the interned string
                    // is loaded.
                    VpaidLayout.EndcardWebView.loadPage(view, (new String(abyte1, 0)).intern());
                    return;
                }
                keyIndex++;
                value = abyte0[keyIndex] + value + 4;
                index = next;
            }
        }
        catch (Exception exception)
        {
            AdLog.warnThrowable("Exception", exception);
            webView.fallback();
        }
    }

    final VpaidLayout.EndcardWebView webView;
    /**
     * Subject and text are forwarded unchanged to shareText on every delivered value.
     */
    private final String subject;
    private final String text;
    private static final byte encodedKey[] = {
        54, -111, 109, -18, 5, -14, -5, -6, 13, -18, 
        -21, 22, 2
    };
    private static int keyOffset = 243;

    EndcardShareCallback(VpaidLayout.EndcardWebView view, String shareSubject, String shareText)
    {
        webView = view;
        subject = shareSubject;
        text = shareText;
    }
}
