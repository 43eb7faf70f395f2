/*
 * Shows a remotely served page in a borderless WebView dialog over an AdActivity and reports its
 * impression and click tracking URLs. The static handleResponse reads a JSON reply; on status 200
 * with the expected message it stores the page URL and the tracking URLs in static fields and
 * starts AdActivity in a new task, otherwise it hands status and message to the forwarder. The
 * constructor reads that static url, so handleResponse must run first; the dialog appears only
 * when the page finishes loading, and only then are the stored impression URLs fetched and
 * cleared. A tapped link opens outside the dialog, fires the click URLs, and closes both the
 * dialog and the activity, as do load errors, cancel and dismiss.
 */
package com.velraria.info;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own cancel and dismiss events so that closing the dialog in any way also finishes
 * the owning activity.
 */
final class AppWallDialog extends Dialog
    implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnDismissListener
{

    /**
     * adactivity must be non-null or a NullPointerException with a decoded message is thrown;
     * progressdialog may be null, since every use checks it first.
     */
    protected AppWallDialog(AdActivity adactivity, ProgressDialog progressdialog)
        throws NullPointerException
    {
        super(adactivity);
        // Object exposed to the page's JavaScript: closewin lets the page close the dialog and its
        // activity, while triggerEvent accepts a string and does nothing with it.
        jsBridge = new Object() {

            @JavascriptInterface
            public final void closewin()
            {
                try
                {
                    // A failing dismiss is ignored so that finish() below still runs.
                    dismiss();
                }
                catch (Exception exception) { }
                AppWallDialog.this.activity.finish();
            }

            @JavascriptInterface
            public final void triggerEvent(String s)
            {
            }
        };
        // Assigned before the checks below because the bridge and the WebView callbacks read these
        // fields through the enclosing instance.
        activity = adactivity;
        progressDialog = progressdialog;
        if (adactivity == null)
        {
            throw new NullPointerException(decodeString(196, 27, encodedStrings[1] - 1));
        }
        if (url == null && url.isEmpty())
        {
            throw new NullPointerException(decodeString(168, seed & 0x3f, encodedStrings[1] - 1));
        }
        // Android requires this request before content is set, which happens at setContentView
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        // The back key cancels the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(this);
        setOnDismissListener(this);
        // Seven density-independent pixels in screen pixels, truncated by the int cast: a density
        // of 2.0 gives 14, and 1.5 gives 10 (10.5 cut down).
        int margin = (int)(7F * activity.getResources().getDisplayMetrics().density);
        RelativeLayout relativelayout = new RelativeLayout(adactivity);
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.setMargins(margin, margin, margin, margin);
        layoutparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativelayout.setLayoutParams(layoutparams);
        WebView webview = new WebView(adactivity);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Scripts must run for the page to reach the bridge, which is registered on the next line
        // under a decoded name.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(jsBridge, decodeString(encodedStrings[325], encodedStrings[23], encodedStrings[1] - 1));
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageFinished(WebView webview, String pageUrl)
            {
                super.onPageFinished(webview, pageUrl);
                try
                {
                    // The progress dialog stays up until the first page load completes.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    // onPageFinished can fire again on later navigations; this check shows the
                    // dialog and fires impressions only on the first completed load.
                    if (!isShowing())
                    {
                        show();
                        // handleResponse stores "" when the single impression field is absent, so
                        // the isEmpty test covers that case; the field is cleared after use so the
                        // same impression is not sent twice.
                        if (AppWallDialog.impressionUrl != null && !AppWallDialog.impressionUrl.isEmpty())
                        {
                            openUrls(false, new String[] {
                                AppWallDialog.impressionUrl
                            });
                            AppWallDialog.impressionUrl = null;
                        } else
                        {
                            decodeString(310, encodedStrings[15], encodedStrings[114]);
                            AdLog.init();
                        }
                        // The impression array is fetched as a whole on one background thread,
                        // then cleared.
                        if (AppWallDialog.impressionUrls != null && AppWallDialog.impressionUrls.length > 0)
                        {
                            openUrls(true, AppWallDialog.impressionUrls);
                            AppWallDialog.impressionUrls = null;
                        } else
                        {
                            decodeString(encodedStrings[19], encodedStrings[154], encodedStrings[114]);
                            AdLog.init();
                        }
                    }
                }
                catch (Exception exception)
                {
                    // Any failure while showing the dialog closes it and ends the activity instead
                    // of leaving an invisible dialog behind.
                    try
                    {
                        dismiss();
                    }
                    catch (Exception exception1) { }
                    activity.finish();
                }
            }

            @Override
            public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
            {
                try
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    dismiss();
                    String message = (new StringBuilder("Error occurred while loading AppWall: code ")).append(errorCode).append(", desc: ").append(description).toString();
                    AdLog.error(message);
                    if (AdConfig.getAdListener() != null)
                    {
                        AdConfig.getAdListener().onAdError(message);
                    }
                }
                catch (Throwable throwable)
                {
                    // Reached if dismissing or the listener call throws; the error is still
                    // logged, and finish() below runs in both cases.
                    AdLog.error((new StringBuilder("Error occurred while loading AppWall: code ")).append(errorCode).append(", desc: ").append(description).toString());
                }
                activity.finish();
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webview, String targetUrl)
            {
                boolean handled;
                try
                {
                    AdLog.init();
                    IntentLauncher.openUrl(activity.getApplicationContext(), targetUrl);
                    // The single click URL and the click array are each fired once and then set to
                    // null, mirroring the impression handling.
                    if (AppWallDialog.clickUrl != null && !AppWallDialog.clickUrl.isEmpty())
                    {
                        openUrls(false, new String[] {
                            AppWallDialog.clickUrl
                        });
                        AppWallDialog.clickUrl = null;
                    } else
                    {
                        decodeString(109, -encodedStrings[162], encodedStrings[27]);
                        AdLog.init();
                    }
                    if (AppWallDialog.clickUrls != null && AppWallDialog.clickUrls.length > 0)
                    {
                        openUrls(true, AppWallDialog.clickUrls);
                        AppWallDialog.clickUrls = null;
                    } else
                    {
                        decodeString(235, -encodedStrings[162], -encodedStrings[98]);
                        AdLog.init();
                    }
                    try
                    {
                        dismiss();
                    }
                    catch (Exception exception1) { }
                    activity.finish();
                    handled = true;
                }
                catch (Exception exception)
                {
                    AdLog.warnThrowable((new StringBuilder("error: ")).append(targetUrl).toString(), exception);
                    handled = false;
                }
                return handled;
            }
        });
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        relativelayout.addView(webview);
        setContentView(relativelayout);
        // Loaded last so that the clients and the bridge above are already attached when the first
        // callbacks arrive.
        webview.loadUrl(url);
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        try
        {
            dismiss();
        }
        catch (Exception exception) { }
        activity.finish();
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        try
        {
            dismiss();
        }
        catch (Exception exception) { }
        activity.finish();
    }

    /**
     * Entry point for a server reply: context starts the activity, and adeventforwarder receives
     * every non-success reply and JSON failures.
     */
    protected static void handleResponse(Context context, JSONObject jsonobject, AdEventForwarder adeventforwarder)
    {
        try
        {
            int status;
            // JSONObject.isNull is true for a missing key as well as for JSON null, so an absent
            // status reads as 0 and an absent message as "".
            if (jsonobject.isNull(decodeString(240, encodedStrings[5], encodedStrings[34] + 1)))
            {
                status = 0;
            } else
            {
                status = jsonobject.getInt(decodeString(240, encodedStrings[5], encodedStrings[34] + 1));
            }
            String message;
            if (jsonobject.isNull(decodeString(32, encodedStrings[23], encodedStrings[23] | 0x48)))
            {
                message = "";
            } else
            {
                message = jsonobject.getString(decodeString(32, encodedStrings[23], encodedStrings[23] | 0x48));
            }
            // Both conditions are needed: a reply with status 200 but a different message goes to
            // dispatchEvent(200, message), and a reply with no status goes to dispatchEvent(0,
            // message).
            if (status == 200 && message.equals(decodeString(204, encodedStrings[23], encodedStrings[236] + 1)))
            {
                // getString throws JSONException when this key is missing, which skips the rest
                // and reaches noAdListener below.
                url = jsonobject.getString(decodeString(198, encodedStrings[42], encodedStrings[42] | 0x54));
                impressionUrls = DeviceInfo.getJsonStringArray(decodeString(63, encodedStrings[77], encodedStrings[126]), jsonobject);
                clickUrls = DeviceInfo.getJsonStringArray(decodeString(215, encodedStrings[15], encodedStrings[27]), jsonobject);
                if (jsonobject.isNull(decodeString(encodedStrings[83], encodedStrings[5], encodedStrings[126])))
                {
                    impressionUrl = "";
                } else
                {
                    impressionUrl = jsonobject.getString(decodeString(encodedStrings[83], encodedStrings[5], encodedStrings[126]));
                }
                if (jsonobject.isNull(decodeString(-encodedStrings[13], encodedStrings[56], encodedStrings[27])))
                {
                    clickUrl = "";
                } else
                {
                    clickUrl = jsonobject.getString(decodeString(-encodedStrings[13], encodedStrings[56], encodedStrings[27]));
                }
                // With an empty url nothing else happens: no activity starts and the forwarder is
                // not called.
                if (url != null && !url.isEmpty())
                {
                    // Records the ad call time before launching, so the timer updates even if the
                    // launch then fails.
                    BaseAdCache.setNextAdCallTime(context);
                    Intent intent = new Intent(context, AdActivity.class);
                    // NEW_TASK is required because context need not be an activity; CLEAR_TOP and
                    // EXCLUDE_FROM_RECENTS keep a single ad screen out of the recent-apps list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.setAction(decodeString(seed - 1, encodedStrings[56], encodedStrings[31] - 1));
                    String extraName = decodeString(-encodedStrings[2], encodedStrings[5], encodedStrings[31] - 1);
                    int key = encodedStrings[83];
                    intent.putExtra(extraName, decodeString(241, key, key | 0x21));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception)
                    {
                        // A missing activity declaration is only logged; the stored url and
                        // tracking fields stay set.
                        AdLog.error(AdActivity.class.getSimpleName() + decodeString(349, -encodedStrings[47], encodedStrings[83]));
                    }
                }
            } else
            {
                adeventforwarder.dispatchEvent(status, message);
            }
        }
        catch (JSONException jsonexception)
        {
            AdLog.errorThrowable(decodeString(141, -encodedStrings[119], -encodedStrings[2]), jsonexception);
            adeventforwarder.noAdListener();
        }
        catch (Exception exception)
        {
            // Other failures are logged without notifying the forwarder.
            AdLog.errorThrowable(decodeString(267, encodedStrings[7] + 1, -encodedStrings[2]), exception);
        }
    }

    /**
     * Synchronized on the dialog, so impression and click fetches started from different callbacks
     * do not overlap their setup. Every failure is logged as a warning and never rethrown.
     */
    private synchronized void openUrls(boolean fetchAll, final String... urls)
    {
        try
        {
            // In test mode nothing is fetched; only a log line is written.
            if (AdConfig.isTestMode())
            {
                AdLog.info(decodeString(299, -encodedStrings[4], -encodedStrings[4] + 2));
            } else
            if (urls != null && urls.length != 0)
            {
                (new StringBuilder()).append(decodeString(353, encodedStrings[41], encodedStrings[72])).append(urls.toString());
                AdLog.init();
                // True fetches every URL on one background thread. False fetches only urls[0]
                // once, through a callback whose reported failure starts no further fetch.
                if (fetchAll)
                {
                    UrlFetchTask task = new UrlFetchTask(DeviceInfo.getSessionKey(), urls);
                    (new Thread(task, decodeString(119, encodedStrings[70], encodedStrings[31] - 1))).start();
                } else
                {
                    ResultCallback resultcallback = new ResultCallback() {

                        // Set on the first call so that a later failure report from the fetch task
                        // starts no second fetch.
                        private boolean started;

                        @Override
                        public final void onFailure()
                        {
                            if (started)
                            {
                                return;
                            }
                            started = true;
                            UrlFetchTask task = new UrlFetchTask(DeviceInfo.getSessionKey(), urls[0], this);
                            (new Thread(task, "appwall_imp")).start();
                        }

                        @Override
                        public final void onResult(Object result)
                        {
                            // The cast assumes the fetch task reports a String result.
                            AdLog.info((new StringBuilder("Appwall Result: ")).append((String)result).toString());
                        }
                    };
                    // Run with the owning activity before the single fetch starts.
                    ActivityHelper.prepare(activity);
                    // Called directly to start the fetch.
                    resultcallback.onFailure();
                }
            } else
            {
                // Reached for a null or empty urls array.
                AdLog.info(decodeString(encodedStrings[10], encodedStrings[118], encodedStrings[1] - 1));
            }
        }
        catch (Exception exception)
        {
            AdLog.warnThrowable(decodeString(seed & 0x3f, encodedStrings[12], encodedStrings[1] - 1), exception);
        }
    }

    /**
     * Builds a string of j + 2 bytes. The first byte is k + 32; each later byte is the previous
     * one minus encodedStrings[keyIndex] minus 2, where keyIndex starts at 356 - i and rises by
     * one before each read. With j = 0 the result has two bytes: k + 32, then (k + 32) -
     * encodedStrings[357 - i] - 2. The byte cast keeps the low 8 bits, and new String(bytes, 0)
     * maps each byte to a char from 0 to 255. intern() returns the shared instance for equal text.
     * j must be at least -1: -2 throws on the first store, and smaller values give a negative
     * array size.
     */
    private static String decodeString(int i, int j, int k)
    {
        int length = j + 2;
        int value = k + 32;
        int keyIndex = 356 - i;
        byte abyte0[] = encodedStrings;
        byte abyte1[] = new byte[length];
        int lastIndex = length - 1;
        int index;
        if (abyte0 == null)
        {
            index = -1;
            value = -keyIndex + lastIndex - 2;
        } else
        {
            index = -1;
        }
        while (true)
        {
            index++;
            keyIndex++;
            abyte1[index] = (byte)value;
            if (index == lastIndex)
            {
                return (new String(abyte1, 0)).intern();
            }
            value = -abyte0[keyIndex] + value - 2;
        }
    }

    private final AdActivity activity;
    /**
     * Kept as a field so the bridge object stays referenced by this dialog for as long as the
     * WebView uses it.
     */
    Object jsBridge;
    private final ProgressDialog progressDialog;
    /**
     * Serves as the table read by decodeString and as the source of the integer arguments passed
     * to it.
     */
    private static final byte encodedStrings[];
    /**
     * Mutable static also used in building decodeString arguments.
     */
    private static int seed = 90;
    /**
     * Static fields shared between handleResponse and dialog instances: url is read once by the
     * constructor, and the tracking fields are set to null once used.
     */
    private static String url;
    private static String impressionUrl;
    private static String impressionUrls[];
    private static String clickUrl;
    private static String clickUrls[];

    static 
    {
        // Filled at class load, so the table is ready before any decodeString call runs.
        encodedStrings = (new byte[] {
            96, 34, -37, -61, -31, 4, 48, 24, -75, -12, 
            81, -84, 11, -14, -6, 10, -11, 11, -1, 54, 
            10, -82, 2, 5, 2, -20, 12, 67, -67, -5, 
            -2, 66, -75, -13, 82, -75, -7, 76, -47, -22, 
            -15, 3, 1, -1, -16, -3, 68, -38, -5, 78, 
            -87, 1, 4, 74, -80, -9, 7, -2, -37, 66, 
            -75, -7, 76, -86, 13, -16, -3, 82, -79, -4, 
            9, -3, 53, 12, -53, -20, -11, 8, -7, -7, 
            5, 69, -75, 0, -9, -3, -5, 11, -1, 40, 
            -47, -2, 1, -5, 80, -75, -7, 76, -35, -49, 
            -2, 23, -12, -13, -2, 74, -84, 11, -16, 1, 
            -1, -1, -7, 12, 41, 24, -24, -3, 17, -21, 
            -3, 0, -43, 1, 4, -10, 73, -68, -5, 2, 
            -4, -14, -1, 76, -87, 1, 4, 74, -80, -9, 
            7, -2, -11, 1, 4, -10, 10, -5, -5, 2, 
            -4, -14, -1, -36, 16, -2, -4, -16, -2, 1, 
            4, -36, -19, 9, 4, -8, -13, -7, 87, -84, 
            11, -3, 68, -69, 0, -15, 76, -80, -3, -7, 
            82, -68, -5, 67, -80, -9, 7, -2, 60, -49, 
            -2, 23, -12, -13, -2, 74, -87, 1, 4, 74, 
            -69, 0, -15, 76, -80, -3, -7, 82, -68, -5, 
            67, -80, -9, 7, -2, 60, -47, -2, 1, -5, 
            80, -75, -7, 76, -35, -49, -2, 23, -12, -13, 
            -2, 74, -76, -11, 2, -1, 50, 24, -17, -2, 
            -9, 20, -13, -2, 11, -12, -6, -5, -11, 1, 
            4, -10, 73, -68, -5, 2, -4, -14, -1, 76, 
            -87, 1, 4, 74, -80, -9, 7, -2, -17, -2, 
            -9, 20, -13, -2, 9, -5, -49, -2, -9, 20, 
            -13, -2, 74, -82, 13, -19, 15, -14, -8, 81, 
            -80, -9, 7, -2, -6, -5, 15, -5, -5, 2, 
            -4, -14, -1, -38, -5, 12, -5, 2, -4, -14, 
            -1, 76, -87, 1, 4, 74, -80, -9, 7, -2, 
            -5, -18, -7, 7, 9, 6, -16, -2, 16, -8, 
            0, -49, -2, -9, 20, -13, -2, 74, -71, -15, 
            -2, 1, -5, -11, 1, 4, -10, 10, -24, 1, 
            4, -49, -2, -9, 20, -13, -2, -6, -5, -7, 
            1, 4
        });
    }
}
