/*
 * Hosts a full-screen ad in one of four forms, chosen in onCreate from the intent action and an
 * ad-type extra: an MRAID web view held in a frame until ready, an app-wall dialog, a landscape
 * VPAID video layout built from the intent's data URI, or an overlay view. Anything else finishes
 * the activity at once. The web view and the video layout both receive the handler, whose messages
 * either show the prepared frame or close the activity. The later lifecycle callbacks dismiss
 * dialogs and views according to the chosen type, and onDestroy notifies the global listener and
 * deletes the stored ad data for that type. Every literal string is produced by decrypt from the
 * shared byte table.
 */
package com.velraria.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

public class AdActivity extends Activity {

    /**
     * Table read by decrypt; its entries are also reused as numeric arguments to decrypt calls, so
     * changing any byte changes strings produced elsewhere in this class.
     */
    private static final byte[] encodedStrings = {65, -122, -53, 120, 22, 12, -1, 10, -20, 3, 12, -5, -67, 75, 12, -81, 81, 1, -76, 38, 35, 16, 3, 0, -1, 12, 37, -33, 36, 19, -9, 15, -11, 13, 7, -87, 81, 1, -40, 35, 16, 3, 0, -1, 12, 21, -3, 3, 12, -77, 67, 5, -5, 12, 37, -66, 78, 5, -6, -69, 69, 7, -1, 0, 10, -73, 72, -3, 10, 5, -1, 22, 24, 47, 2, -1, 5, -80, 75, 7, -76, 35, 37, -33, 36, 19, -9, 15, -11, 13, 7, -87, 68, 1, 4, 10, -73, 82, 4, -11, 16, 2, 37, -33, 36, 19, -9, 15, 0, 7, -61, -24, 87, -1, -4, -48, -24, 28, -10, 19, 4, -27, 12, 13, 2, -74, 56, 21, -3, 3, 12, -77, 35, 37, -66, 70, 3, 16, 3, 0, -1, 12, -18, 1, -19, 22, -19, 20, 3, -19, 4, 5, 1, 2, 1, 12, 37, -12, 5, 7, 7, -5, -69, 16, 2, 2, 2, -1, -9, 22, 37, -12, 5, 7, 7, -5, -55, 2, 2, 2, 53, -19, 4, 13, 6, -9, 8, 1, -76, 75, 12, -81, 81, 1, -76, 38, 35, 16, 3, 0, -1, 12, 17, 2, 9, -20, 13, 2, -9, 5, 5, 18, 7, -7, -9, -5, 12, -13, 5, 28, -10, 19, 4, 5, -20, 13, 2, 2, -20, 13, 20, 3, -49, 37, -66, 71, 15, 2, -1, 5};
    /**
     * Only read in this class: it is masked with constants to form decrypt arguments, so changing
     * it changes those strings.
     */
    private static int mask = 0x7e;
    /**
     * Per instance, so onDestroy tears down only the interstitial view this activity created.
     */
    private WebView webView;

    /**
     * Kept from onCreate; the video branch reads its data URI as the VPAID source.
     */
    private Intent intent;

    /**
     * Static, so it is shared by every instance: onCreate sets it, onDestroy clears it, and
     * isRunning reports it, so any instance's destroy clears it for all.
     */
    private static boolean running = false;
    /**
     * Comes from the intent extra, or is replaced by a fixed value for video; onBackPressed and
     * onUserLeaveHint compare it again to choose their behaviour.
     */
    private String adTypeName;
    /**
     * Interstitial only: it holds the web view off-screen until handler message 0 makes it the
     * content view.
     */
    private FrameLayout container;
    /**
     * Stays null when no branch of onCreate matches, and onDestroy then skips the closed callback
     * and the stored-data deletion.
     */
    private AdConfig.AdType adType;
    private OverlayView overlay;
    /**
     * Shown by the interstitial, app-wall and video branches; dismissed by onPause, by back on the
     * app wall, and by handler messages.
     */
    private ProgressDialog progressDialog;

    private AppWallDialog appWall;
    private VpaidLayout vpaidLayout;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A window feature must be requested before any content is set, which is why this call
            // comes before every branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            running = true;

            intent = getIntent();
            String action = intent.getAction();
            // If this is null, the comparisons below throw unless the video action matches, and
            // the outer catch then finishes the activity.
            adTypeName = intent.getStringExtra(decrypt(205, mask & 0xa0, encodedStrings[72]));

            // The first two branches need both a matching action and a matching name, the third
            // needs only the action, and the last needs only the name. A null action throws here
            // and finishes.
            if (action.equals(decrypt(210, mask & 0xad, encodedStrings[72] + 1))
                    && adTypeName.equalsIgnoreCase(decrypt(encodedStrings[73], encodedStrings[5], -encodedStrings[121]))) {
                adType = AdConfig.AdType.interstitial;
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // Stays up until handler message 0, -3 or -4 arrives, or until the next onPause.
                progressDialog = ProgressDialog.show(this, null, decrypt(151, -encodedStrings[32], encodedStrings[211]));

                container = new FrameLayout(this);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                container.setLayoutParams(params);
                // The view receives the handler, whose messages 0, -3 and -4 show the frame or
                // close the activity; the frame is not made the content view here.
                webView = new MraidView(this, MraidAdLoader.getAdConfig(), handler);
                webView.setLayoutParams(params);
                container.addView(webView);
            } else if (action.equals(decrypt(197, mask & 0xa0, encodedStrings[45]))
                    && adTypeName.equalsIgnoreCase(decrypt(encodedStrings[50], encodedStrings[23], encodedStrings[117]))) {
                adType = AdConfig.AdType.appwall;
                ActivityHelper.configure(this);

                // The hardware acceleration flag is set only from Honeycomb on, and any failure to
                // set it is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    } catch (Throwable tr) { }
                }
                progressDialog = ProgressDialog.show(this, null, decrypt(165, -encodedStrings[32], encodedStrings[29]));
                appWall = new AppWallDialog(this, progressDialog);
                if (AdConfig.getAdListener() != null) {
                    AdConfig.getAdListener().onAdShowing();
                }
            } else if (action.equals(decrypt(141, encodedStrings[180], encodedStrings[72] - 1))) {
                progressDialog = ProgressDialog.show(this, null, decrypt(151, -encodedStrings[32], encodedStrings[211]));

                adType = AdConfig.AdType.video;
                // The fixed name replaces the extra so that the later back-press check recognises
                // the video type.
                adTypeName = decrypt(139, encodedStrings[45], -encodedStrings[121]);
                try {
                    running = true;
                    // A translucent format and keep-screen-on are set for playback before the
                    // layout is built.
                    getWindow().setFormat(PixelFormat.TRANSLUCENT);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Uri xmlUri = intent.getData();
                    byte key = encodedStrings[23];
                    new StringBuilder().append(decrypt(97, key, key | 0xe)).append(xmlUri);
                    AdLog.init();

                    // USER_LANDSCAPE exists only from API 18; older devices get fixed landscape.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    XmlParser xmlParser = XmlParserProvider.getParser();
                    // The layout gets the same handler and the progress dialog, so it can close
                    // the activity through messages -3 and -4.
                    VpaidLayout layout = new VpaidLayout(this, xmlParser, handler, xmlUri, null, progressDialog);
                    vpaidLayout = layout;

                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, 0);
                    layout.setLayoutParams(params);
                    setContentView(layout);

                    layout.start();

                } catch (Exception ex) {
                    // Any failure while setting up the video is logged, and the activity finishes
                    // instead of showing a blank window.
                    AdLog.errorThrowable(decrypt(-encodedStrings[38], encodedStrings[45], encodedStrings[4]), ex);
                    finish();
                }
            } else if (adTypeName.equals(decrypt(162, mask & 0xf, mask & 0x1b)) || adTypeName.equals(decrypt(encodedStrings[0], encodedStrings[9], -encodedStrings[121])) || adTypeName.equals(decrypt(147, encodedStrings[9], -encodedStrings[121])) || adTypeName.equals(decrypt(149, encodedStrings[9], -encodedStrings[121]))) {
                // The overlay view created here is dismissed in onUserLeaveHint.
                adType = AdConfig.AdType.overlay;
                if (overlay == null) overlay = new OverlayView(this);
            } else finish();
        } catch (Exception ex) {
           finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        try {
            // Only the overlay types react when the user leaves, for example with Home: the
            // overlay is dismissed before the activity finishes. super.onUserLeaveHint runs
            // afterwards in every case.
            if (adTypeName != null &&
                    (adTypeName.equals(decrypt(162, mask & 0xf, mask & 0x1b)) || adTypeName.equals(decrypt(encodedStrings[0], encodedStrings[9], -encodedStrings[121])) || adTypeName.equals(decrypt(147, encodedStrings[9], -encodedStrings[121])) || adTypeName.equals(decrypt(149, encodedStrings[9], -encodedStrings[121])))) {
                if (overlay != null) overlay.dismiss();
                finish();
            }
        } catch (Exception ex) {
            finish();
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Dismissed on every pause, not only when finishing; nothing shows it again on resume.
            if (progressDialog != null) progressDialog.dismiss();
            try {
                // Only when finishing: nothing attaches the layout again when the activity
                // resumes.
                if (vpaidLayout != null && isFinishing()) {
                    // If the layout is not attached, getParent returns null and the cast call
                    // throws; the inner catch then logs the failure without stopping onPause.
                    ViewGroup parent = (ViewGroup) vpaidLayout.getParent();
                    parent.removeView(vpaidLayout);
                    vpaidLayout.removeAllViews();
                    AdLog.info(decrypt(mask & 0x1f0, encodedStrings[211], encodedStrings[74]));
                }
            } catch (Exception ex) {
                AdLog.logQuietly(decrypt(214, encodedStrings[211], encodedStrings[186]), ex);
            }
        } catch (Exception ex) {
        }
    }

    // Back only closes the app wall; it is ignored for the other ad types.
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never triggers the default finish. The
        // interstitial and video branches below deliberately do nothing.
        try {
            if (adTypeName == null ||
                    (adTypeName.equals(decrypt(162, mask & 0xf, mask & 0x1b)) || adTypeName.equals(decrypt(encodedStrings[0], encodedStrings[9], -encodedStrings[121])) || adTypeName.equals(decrypt(147, encodedStrings[9], -encodedStrings[121])) || adTypeName.equals(decrypt(149, encodedStrings[9], -encodedStrings[121])))) {
                return;
            } else if (adTypeName != null &&
                    adTypeName.equals(decrypt(encodedStrings[50], encodedStrings[23], encodedStrings[117]))) {
                // Both dialogs are dismissed before finishing so that neither outlives the
                // activity window.
                if (progressDialog != null) progressDialog.dismiss();
                if (appWall != null) appWall.dismiss();
                finish();
            } else if (adTypeName != null &&
                    adTypeName.equals(decrypt(encodedStrings[73], encodedStrings[5], -encodedStrings[121]))) {
            } else if ((adTypeName != null && adTypeName.equals(decrypt(139, encodedStrings[45], -encodedStrings[121])))) {
            }
        } catch (Exception ex) {
            AdLog.warnThrowable(decrypt(encodedStrings[92], encodedStrings[94], encodedStrings[23]), ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            final String TAG = decrypt(encodedStrings[45], encodedStrings[23], encodedStrings[7]);
            AdLog.init();
            // Cleared first, so isRunning reports false even if a later step throws.
            running = false;

            // A null adType means onCreate matched no branch, so nothing was shown and no closed
            // callback is sent.
            if (AdConfig.getAdListener() != null && adType != null)
                AdConfig.getAdListener().onAdClosed();

            Main main = Main.main;
            if (main != null && adType != null) {
                // The smartwall flag takes precedence: the smartwall data is deleted and the flag
                // is reset. Otherwise the data stored for this activity's own type is deleted.
                if (main.isSmartwallAd()) {
                    main.deleteJson(AdConfig.AdType.smartwall);
                    main.setSmartWallAd(false);
                } else main.deleteJson(adType);
            } else {
                decrypt(-encodedStrings[232], encodedStrings[23], encodedStrings[33]);
                AdLog.init();
            }
            MraidAdLoader.clearAdConfig(null);

            // Only the interstitial branch creates the web view. Loading is stopped and child
            // views are removed before destroy releases it.
            if (webView != null) {
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception ex) {
            AdLog.logQuietly(decrypt(175, encodedStrings[94], encodedStrings[34]), ex);
        } catch (Throwable tr) {
            AdLog.logQuietly(decrypt(encodedStrings[6], encodedStrings[29], encodedStrings[34]), tr);
        }
        super.onDestroy();
    }

    /**
     * Package-level check for whether an ad activity is currently between onCreate and onDestroy.
     */
    static boolean isRunning() {
        return running;
    }

    /**
     * Created during activity construction with no looper argument, so it binds to the main
     * thread's looper and its callbacks may touch views. Message codes other than 0, -3 and -4 are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Ad ready: the progress dialog gives way to the interstitial frame, and the
                // listener hears onAdShowing.
                case 0: {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                        setContentView(container);
                        if (AdConfig.getAdListener() != null)
                            AdConfig.getAdListener().onAdShowing();
                    } catch (Exception ex) {
                        finish();
                    }
                    break;
                }
                // Close request: both dialogs are dismissed if present, and the activity finishes
                // without reporting an error.
                case -3: {
                    try {
                        if (dialog != null) dialog.dismiss();
                        if (progressDialog != null) progressDialog.dismiss();
                        finish();
                    } catch (Exception ex) {
                        finish();
                    }
                    break;
                }
                // Failure: the activity is closed like -3, then the listener gets an error
                // message. Exceptions are swallowed because finish has already been requested.
                case -4: {
                    try {
                        if (dialog != null) dialog.dismiss();
                        if (progressDialog != null) progressDialog.dismiss();
                        finish();
                        if (AdConfig.getAdListener() != null) AdConfig.getAdListener().onAdError("Error occurred while loading ad.");
                    } catch (Exception ex) { }
                    break;
                }
            }
        }
    };

    Dialog dialog;
    int counter = 0;

    /**
     * Builds a string of 30 - lengthKey bytes. The first byte is start + 65, and each later byte i
     * is the previous byte plus data[offset + 4 + i] - 2. For example, lengthKey 27 yields 3
     * bytes, read from data[offset + 5] and data[offset + 6]. lengthKey must be below 30, and the
     * indices read must lie inside the table.
     */
    private static String decrypt(int offset, int start, int lengthKey) {
        byte[] data = encodedStrings;
        int index = offset + 4;
        int length = 30 - lengthKey;
        int value = start + 65;
        byte[] out = new byte[length];
        int pos;
        if (data == null) {
            value = length + index - 2;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next == length) {
                // With hibyte 0 each byte becomes one char from 0 to 255, with negative bytes
                // mapping to 128 to 255. intern returns a shared instance for repeated calls.
                return new String(out, 0).intern();
            }
            index++;
            value = data[index] + value - 2;
            pos = next;
        }
    }
}
