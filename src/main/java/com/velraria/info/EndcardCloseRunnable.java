/*
 * Closes a VPAID end card when run. It stops the end card web view's loading, then adds a tracking
 * parameter with value "1" to the layout's trackingParams; the parameter's name is decoded from
 * encodedKey by decodeString. Finally it asks the layout to close the end card using the
 * configured close refresh time. Any exception is caught, so a failed step never leaves run.
 */
package com.velraria.info;

import org.apache.http.message.BasicNameValuePair;

final class EndcardCloseRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        try
        {
            // Loading stops before the close is tracked and the end card closed.
            webView.stopLoading();
            // The same key byte is passed as all three decodeString arguments, so start value,
            // start index and length all derive from it.
            byte keyByte = encodedKey[13];
            webView.vpaidLayout.trackingParams.add(new BasicNameValuePair(decodeString(keyByte, keyByte, keyByte).intern(), "1"));
            webView.vpaidLayout.closeEndcard(webView, webView.vpaidLayout.config.getCloseRefreshTime());
        }
        catch (Exception exception)
        {
            (new StringBuilder("Close:")).append(exception.getMessage());
            AdLog.init();
        }
    }

    /**
     * Returns k*2 + 12 bytes, starting at i*4 + 101. Reading starts at index 4 - 3*j. Each next
     * byte is the previous plus encodedKey[n] plus 4, so every index read must stay within the
     * 15-entry key.
     */
    private static String decodeString(int i, int j, int k)
    {
        byte abyte0[] = encodedKey;
        int value = i * 4 + 101;
        int length = k * 2 + 12;
        int keyIndex = 3 - j * 3;
        byte abyte1[] = new byte[length];
        int lastIndex = length - 1;
        int index;
        if (abyte0 == null)
        {
            index = -1;
            value = keyIndex + lastIndex + 4;
        } else
        {
            index = -1;
        }
        while (true)
        {
            index++;
            // The cast keeps only the low 8 bits of the running sum, so sums past the byte range
            // wrap.
            abyte1[index] = (byte)value;
            if (index == lastIndex)
            {
                // The two-argument String constructor sets each char to the byte's unsigned value
                // with a high byte of 0, so every char falls in 0 to 255.
                return new String(abyte1, 0);
            }
            keyIndex++;
            value = abyte0[keyIndex] + value + 4;
        }
    }

    /**
     * The end card view this task acts on. Its vpaidLayout provides the tracking list, the config
     * and closeEndcard.
     */
    final VpaidLayout.EndcardWebView webView;
    private static final byte encodedKey[] = {
        23, -93, 84, -21, 5, -14, -5, -6, 13, -18, 
        -37, 37, -1, 0, -18
    };
    private static int keyOffset = 217;

    EndcardCloseRunnable(VpaidLayout.EndcardWebView view)
    {
        webView = view;
    }
}
