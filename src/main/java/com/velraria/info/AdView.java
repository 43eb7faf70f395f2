/*
 * A banner container that checks its setup, requests ad JSON over HTTP at a fixed interval, and
 * shows each response either as an image banner or as a rich media view, replacing the previous
 * child. Construction starts a validation task, and fetching is possible only after that task
 * succeeds. loadAd() then starts a Timer whose ticks call getAd() on the timer thread, which
 * applies its gates and starts an HttpTask thread; the callback handed to it parses the response
 * in onResult(). parseAd() sizes the view and posts the display step to the handler, so children
 * are added and removed on the handler's thread. The static flags isValidationInProgress and
 * isStartAdCalled and the static preset jsonObject are shared by every instance, and visibility
 * changes and old-view cleanup are sent as handler messages.
 */
package com.velraria.info;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner view that requests ads, parses them and shows them either as an image
 * banner or as a rich media view. Ads are refreshed periodically once
 * <code>loadAd()</code> has been called.
 */

@SuppressWarnings("deprecation")
public final class AdView extends AdViewBase {
    
    /**
     * The time interval in seconds before the ad gets refreshed.
     */
    private int adRefreshTime = 30; // default 30 seconds
    /**
     * The timer used for the refreshing ads.
     */
    private Timer timer;
    /**
     * This boolean is used for checking if ad request is in progress or not.
     */
    private boolean isAdRequestInProgress = false;
    /**
     * The last ad load time.
     */
    long lastAdfetchedTime = 0;
    /**
     * flag used to check if ad loading should happen.
     */
    boolean canFetchAd = true;
    /**
     * When true no ads are requested.
     */
    boolean debug = false;

    /**
     * The width of the ad view in pixels.
     */
    private int width = 320;
    /**
     * The height of the ad view in pixels.
     */
    private int height = 50;
    /**
     * The width of the ad view in dp.
     */
    private int widthDp = 320;
    /**
     * The height of the ad view in dp.
     */
    private int heightDp = 50;
    /**
     * Children that were on screen before the newest ad view was added. They are removed and
     * destroyed when message 2 reaches the handler, which happens once the new view's animation
     * finishes, at once when there is no animation, or on a configuration change.
     */
    private List<View> oldViews = new ArrayList<View>();
    /**
     * The url object used for obtaining url string for ad request.
     */
    private Url url;
    /**
     * The image banner view currently shown.
     */
    private ImageBanner imageBanner;
    /**
     * The rich media view currently shown.
     */
    private MraidView mraidView;
    /**
     * The callback listener of the animation.
     */
    AdViewBase.Callback animationDrawListener = new AdViewBase.Callback() {
        // Given to each new ImageBanner; when it calls back, message 2 is queued so the views
        // recorded in oldViews are removed on the handler's thread rather than on the caller's.
        @Override
        public final void onComplete() {
            handler.sendEmptyMessage(2);
        }
    };
    /**
     * The Handler used to handle the events of the ads.
     */
    Handler handler = new Handler() {
        // Created with no Looper argument, so it runs messages and posted runnables on the thread
        // that constructed the view; the timer and request threads go through it to change
        // visibility and swap children.
        @Override
        public final void handleMessage(Message msg) {
            // Message codes: -4 and 8 set GONE, 4 sets INVISIBLE, 0 sets VISIBLE, and 2 removes
            // and destroys the queued old children; any other code is ignored. Each visibility
            // change goes through the overridden setVisibility(), which also updates every child.
            switch (msg.what) {
                case -4:
                    setVisibility(View.GONE);
                    break;
                case 0:
                    setVisibility(View.VISIBLE);
                    break;
                case 2:
                    removeOldViews();
                    break;
                case 4:
                    setVisibility(View.INVISIBLE);
                    break;
                case 8:
                    setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Used internally.
     */
    final AdEventForwarder messageHandler;
    /**
     * True when the SDK validation or setup failed.
     */
    private boolean isAnyIssue = false;
    /**
     * The thread used for ad fetching
     */
    private Thread adThread;
    /**
     * The ad background drawable
     */
    private Drawable bannerBgDrawable;
    /**
     * Preset ad json that is parsed instead of requesting one.
     */
    private static JSONObject jsonObject = null;
    /**
     * The banner parser for getting ad parameters in proper format for displaying.
     */
    private RemoteConfig banner360Parser;
    /**
     * Used internally.
     */
    private static boolean isValidationInProgress = false;
    /**
     * Used internally.
     */
    private static boolean isStartAdCalled = false;

    /**
     * Constructor to initialize your <code>AdView</code> object from code.
     *
     * @param context
     *            The activity hosting the view.
     */
    public AdView(Activity context) {
        super(context);
        AdLog.info(decode(encodedStrings[0], 545, encodedStrings[8]) + DeviceInfo.getOsName());
        // messageHandler is assigned before init() so that both the catch block below and the
        // validation task can report through it.
        messageHandler = new AdEventForwarder(handler, adListener);
        // Any exception from Url.getInstance() or from starting validation sets isAnyIssue, which
        // makes loadAd() return without scheduling anything, and reports an integration error to
        // the listener.
        try {
            url = Url.getInstance(getContext());
            init();
        } catch (Exception expt) {
            isAnyIssue = true;

            if (messageHandler != null) {
                messageHandler.onIntegrationError(
                        decode(-encodedStrings[849], 525, decodeOffset + 3));
            }

            AdLog.errorThrowable(decode(encodedStrings[100] - 1,
                    (encodedStrings[100] - 1) | 0x194, -encodedStrings[118]), expt);
        }
    }

    /**
     * Constructor to initialize your <code>AdView</code> object.
     * This is the constructor automatically invoked when the <code>AdView</code> is integrated through xml.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AdLog.info(decode(encodedStrings[0], decodeOffset | 0x2c3, 27) + DeviceInfo.getOsName());
        // Same setup as the Activity constructor; this is the path taken when the view is inflated
        // from a layout.
        messageHandler = new AdEventForwarder(handler, adListener);
        try {
            url = Url.getInstance(getContext());
            init();
        } catch (Exception expt) {
            isAnyIssue = true;

            if (messageHandler != null) {
                messageHandler.onIntegrationError(
                        decode(-encodedStrings[849], 525, decodeOffset + 3));
            }

            AdLog.errorThrowable(decode(encodedStrings[100] - 1,
                    (encodedStrings[100] - 1) | 0x194, -encodedStrings[118]), expt);
        }

    }

    /**
     * Used internally.
     */
    protected AdView(Context context, AdListener listener) {
        // Skips init(), so no validation task starts and isAnyIssue keeps its initial false; the
        // listener is supplied directly and the banner type is fixed here.
        super(context);
        // The same decoded value that getAd() passes as the type when it parses a preset
        // jsonObject, and the first one onConfigurationChanged() checks for.
        bannerType = decode(encodedStrings[129] - 1, (encodedStrings[129] - 1) | 0x292, encodedStrings[449]);
        messageHandler = new AdEventForwarder(handler, listener);
        url = Url.getInstance(getContext());
        setVisibility(View.GONE);
        // The background is captured before any ad is shown, so setBackGround() can restore it
        // each time a new ad is displayed.
        bannerBgDrawable = getBackground();
        setClickable(true);
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Used internally.
     */
    @Override
    protected final synchronized void init() throws Exception {
        // Validation is asynchronous. onFailure() only starts the ValidationTask, and onResult()
        // receives its verdict later. Until then isValidationInProgress is true, so a loadAd()
        // call in between only records isStartAdCalled.
        ResultCallback<Boolean> cb = new ResultCallback<Boolean>() {
            /*
             * Used internally.
             */
            public final void onResult(Boolean result) {
                // Cleared before branching so that a later loadAd() is not blocked by this flag
                // whatever the outcome; after a failure, isAnyIssue blocks it instead.
                isValidationInProgress = false;
                if (result) {
                    isAnyIssue = false;
                    // Enabling the SDK here is what lets getAd() pass its isSDKEnabled() check.
                    BaseAdCache.enableSDK(getContext());
                    setVisibility(View.GONE);
                    bannerBgDrawable = getBackground();
                    setClickable(true);
                    setFocusable(true);
                    DeviceInfo.refreshSignature();
                    setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    // Covers a loadAd() that returned early while validation was running. It
                    // fetches one ad, but the periodic timer starts only on the next loadAd()
                    // call, for example from onAttachedToWindow() or on regaining window focus.
                    if (isStartAdCalled) {
                        getAd();
                    }
                } else {
                    isAnyIssue = true;
                }
            }

            /*
             * Used internally.
             */
            public final void onFailure() {
                // Set on the calling thread before the task starts, so the flag is already true
                // when the constructor returns.
                isValidationInProgress = true;
                new ValidationTask(getContext(), this, messageHandler)
                        .execute();
            }
        };
        // Calling onFailure() directly is how validation is started; nothing has failed at this
        // point.
        cb.onFailure();
    }

    /**
     * You have to call this method in your activity to get ad.
     * Ads are then refreshed periodically.
     */
    @Override
    public final void loadAd() {
        try {
            // Recorded before the early return, so a validation that is still running, or a later
            // attach or focus event, can start ads afterwards.
            isStartAdCalled = true;
            if ((isAnyIssue) || (isValidationInProgress)) {
                return;
            }
            // Undoes stopAd(), which leaves canFetchAd false so that getAd() returns at once.
            canFetchAd = true;
            // A repeated loadAd() while a timer exists changes nothing, so attach and focus events
            // do not stack timers.
            if (timer == null) {
                timer = new Timer();
                TimerTask adAction = new TimerTask() {
                    @Override
                    public final void run() {
                        AdLog.init();
                        getAd();
                    }
                };
                // First tick after 1 second, then every adRefreshTime seconds at a fixed rate;
                // with the default of 30 that gives ticks at 1 s, 31 s, 61 s and so on. Each tick
                // runs getAd() on the Timer's own thread, where the elapsed-time check can still
                // skip it.
                timer.scheduleAtFixedRate(adAction, 1000L, adRefreshTime
                        * 1000L);
            }
        } catch (Exception expt) {
            AdLog.errorThrowable(decode(-encodedStrings[111], 811, encodedStrings[1]), expt);
            messageHandler.onAdError(decode(-encodedStrings[849], decodeOffset | 0x62, -encodedStrings[78]));
        }
    }

    /**
     * This will stop ads for this view. To reload ads again call <code>loadAd()</code>
     */
    @Override
    public final void stopAd() {
        try {
            // isStartAdCalled is static, so clearing it stops attach and focus events from
            // restarting ads in any AdView.
            isStartAdCalled = false;
            removeTimerThread();
            handler.sendEmptyMessage(8);
            messageHandler.onCloseListener();
            // Zeroing the fetch time means the first getAd() after the next loadAd() is not held
            // back by the refresh interval. canFetchAd must be cleared after removeTimerThread(),
            // because that method sets it back to true.
            lastAdfetchedTime = 0;
            canFetchAd = false;
        } catch (Exception expt) {
            AdLog.errorThrowable(decode(encodedStrings[325], 736, encodedStrings[1]), expt);
            messageHandler.onAdError(decode(-encodedStrings[849], 153, encodedStrings[424]));
        }
    }

    /**
     * This method remove the timer and thread for ad collection.
     */
    private void removeTimerThread() {
        // Called on stop, on losing window focus and on detach. It stops periodic fetching and
        // tears down the views currently shown.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
                AdLog.info(decode(
                        encodedStrings[100] - 1, encodedStrings[21], encodedStrings[17]));
                // Reset to true so that a later loadAd() or validation callback can fetch;
                // stopAd() sets it false again afterwards.
                canFetchAd = true;
                // The request thread is interrupted only when a timer was running.
                if (adThread != null && adThread.isAlive()) {
                    try {
                        adThread.interrupt();
                    } catch (Exception expt) {
                        AdLog.logQuietly(decode(encodedStrings[1] - 1, 402, decodeOffset | 0xb), expt);
                    }
                }
            }
            // Sent even when no timer existed, so every call hides the view.
            handler.sendEmptyMessage(8);

            // Both current views are detached and destroyed. The fields keep their references
            // until the next ad replaces them.
            if (imageBanner != null) {
                removeView(imageBanner);
                imageBanner.removeAllViews();
                imageBanner.destroy();
                AdLog.info(decode(
                        encodedStrings[100] - 1, 560, encodedStrings[0]));
            }
            if (mraidView != null) {
                removeView(mraidView);
                mraidView.removeAllViews();
                mraidView.destroy();
                AdLog.info(decode(
                        encodedStrings[100] - 1, 560, encodedStrings[0]));
            }
        } catch (Exception expt) {
            AdLog.warnThrowable(decode(encodedStrings[1] - 1, encodedStrings[153], decodeOffset << 1), expt);
        }
    }

    /**
     * Used internally.
     */
    static void setJsonObject(JSONObject json) {
        // A preset JSON makes the next getAd() parse it instead of sending a request, and
        // parseAd() clears it, so it is used once. Because it is static, it goes to whichever
        // AdView fetches next.
        jsonObject = json;
    }
    
    /**
     * When positive, it is sent as the "uber" request parameter; zero or a negative value leaves
     * that parameter out.
     */
    private static int uber = 0;
    /**
     * Used internally.
     */
    static void setUber(int value) {
        uber = value;
    }

    /**
     * Used internally.
     */
    @Override
    protected final synchronized void getAd() {
        // Runs on the timer thread or from the validation callback. It shares this object's
        // monitor with init() and with the block inside setVisibility().
        if (jsonObject != null) {
            // The preset path skips every gate below: canFetchAd, debug, SDK enablement, a running
            // request and the interval. It still stamps the fetch time, which delays the next
            // network request by adRefreshTime.
            lastAdfetchedTime = System.currentTimeMillis();
            AdView.this.parseAd(jsonObject, decode(encodedStrings[129] - 1,
                    (encodedStrings[129] - 1) | 0x292, encodedStrings[449]));
        } else {
            // Checks run in this order: stopped or debug, then SDK enablement (reported to the
            // listener), then a request already running, then the refresh interval.
            if ((canFetchAd == false) || (debug)) {
                decode(encodedStrings[100] - 1, 424, encodedStrings[100]);
                AdLog.init();
                return;
            }
            if (!BaseAdCache.isSDKEnabled(getContext())) {
                messageHandler.onAdError(
                        decode(encodedStrings[1], 198, encodedStrings[95]));
                return;
            }
            if (isAdRequestInProgress) {
                decode(encodedStrings[100] - 1, encodedStrings[2], encodedStrings[21]);
                AdLog.init();
                return;
            }
            // Whole seconds since the last stamped response, rounded down by integer division.
            // With adRefreshTime 30, a fetch 29.9 s ago gives 29 and this tick is skipped. A
            // lastAdfetchedTime of 0 lets the first check pass.
            if ((System.currentTimeMillis() - lastAdfetchedTime) / 1000L < adRefreshTime) {
                decode(encodedStrings[100] - 1, 492, encodedStrings[10]);
                AdLog.init();
                return;
            }
            // This one callback does both jobs: onFailure() builds and sends the request, and
            // onResult() handles the response text.
            ResultCallback<String> cb = new ResultCallback<String>() {
                // Byte table read by decodeRequest(); many index arguments below are also taken
                // from entries of this table.
                private final byte[] requestStrings = {21, 37, -68, 9, 4, -10, 3, 12, -10, 22, -18, -2, 12, 14, 28,
                        -7, 37, -48, 30, -2, 26, -19, -42, 67, -44, 8, 31, -33, -7, 31, 5, -18, -10, 25, 30, -11,
                        -33, 28, 33, 17, -50, 11, 51, 5, -67, 23, 13, 17, -27, 10, 13, 9, -34, 23, 13, 17, -27, 10,
                        13, 8, -19, 17, 22, -4, -23, 9, 30, -45, 5, 21, 31, -30, -12, 28, -7, 37, -48, 30, -2, 26,
                        -19, -42, 67, -44, 8, 31, -33, -7, 31, 5, -18, -10, 25, 30, -11, -33, 28, 33, 17, -50, 11,
                        51, 5, -67, 24, 13, 37, -48, 8, 30, 9, -35, 17, 21, -2, -38, 21, 32, -12, -33, 25, 32, -34,
                        -6, 31, 4, 25, -50, 33, 5, 8, -21, 20, 5, -30, 8, 42, -31, 47, -42, 15, 37, 7, 3, 28, -7,
                        37, -48, 30, -2, 26, -19, -42, 67, -44, 8, 31, -33, -7, 31, 5, -18, -10, 25, 30, -11, -33,
                        28, 33, 17, -50, 11, 51, 5, -67, 24, 13, 37, -48, 8, 30, 9, -35, 17, 21, -2, -38, 24, 13,
                        37, -48, 8, 30, 9, -35, 17, 22, -4, -23, 9, 30, -45, 5, 21, 31, -30, -12, 18, -16, 7, 28,
                        -7, 37, -48, 30, -2, 26, -19, -42, 67, -44, 8, 31, -33, -7, 31, 5, -18, -10, 25, 30, -11,
                        -33, 28, 33, 17, -50, 11, 51, 5, -67, 32, -17, 42, -44, 22, -8, 26, -32, 35, 5, 8, -37, 49,
                        29, -21, -27, 9, -8, 59, -52, 12, -7, 42, -34, 21, 42, -17, -42, 20, 34, 17, -63, 25, 28,
                        10, 7, 12, 9, -2, 12, -11, 11, 4, -2, 11, 2, 22, -16, 2, 5, -1, 15, -3, 5, -2, -3, 18, -10,
                        2, 2, 14, -8, 14, 11, -8, -2, 5, 6, -2, 12, 28, -7, 37, -48, 30, -2, 26, -19, -42, 67, -44,
                        8, 31, -33, -7, 31, 5, -18, -10, 25, 30, -11, -33, 28, 33, 17, -50, 11, 51, 5, -67, 32,
                        -17, 42, -44, 22, -8, 26, -32, 35, 5, 8, -37, 49, 28, -28, -23, 12, 51, -28, -20, 19, 5, 37,
                        -61, 30, 5, 18, -41, 21, 31, -30, -12, 11, 4, -2, -9, 11, 17, -16, 16, 5, -14, 22, -10, 10,
                        -2, 10, 0, -13, -2, 12, 14, 28, -7, 37, -48, 30, -2, 26, -19, -42, 67, -44, 8, 31, -33, -7,
                        31, 5, -18, -10, 25, 30, -11, -33, 28, 33, 17, -50, 11, 51, 5, -67, 23, 13, 17, -27, 10, 13,
                        9, -34, 32, 5, 8, -21, 20, 5, -30, 8, 42, -31, 47, -42, 15, 37, 7, 3, 11, -11, 3, 21, -3, 5,
                        -2, 16, -12, 3, 18, 0};

                /*
                 * Used internally.
                 */
                public final void onResult(String result) {
                    // The finally block clears isAdRequestInProgress on every exit, including
                    // early returns and parse errors, so the next tick can send a request again.
                    try {
                        AdLog.info("Ad json:" + result);
                        // An empty or null response is reported as an error without stamping
                        // lastAdfetchedTime, so the interval check does not hold back the next
                        // tick.
                        if ((result == null) || (result.isEmpty())) {
                            messageHandler
                                    .onAdError("Error occurred while retriving ad.");
                            return;
                        }
                        // Stamped before parsing, so even malformed JSON starts a new refresh
                        // interval.
                        lastAdfetchedTime = System.currentTimeMillis();
                        JSONObject json = new JSONObject(result);

                        String type;
                        String message;
                        // A missing type field, or one that is JSON null, is treated as empty.
                        if (json.isNull(decodeRequest(
                                requestStrings[142], -requestStrings[291], requestStrings[291]))) {
                            type = "";
                        } else {
                            type = json.getString(decodeRequest(
                                    requestStrings[142], -requestStrings[291], requestStrings[291]));
                        }

                        // A response without a type carries no ad. Two optional fields (an int
                        // defaulting to 0 and a string defaulting to "") are forwarded through
                        // dispatchEvent(), and the view is hidden with message 8.
                        if (type == null || type.equals("")) {

                            AdLog.info("No banner type present in response.");

                            int cAM;
                            if (json.isNull(decodeRequest(
                                    requestStrings[286], requestStrings[207], 281))) {
                                cAM = 0;
                            } else {
                                cAM = json
                                        .getInt(decodeRequest(
                                                requestStrings[286], requestStrings[207], 281));
                            }
                            String cABM;
                            if (json.isNull(decodeRequest(
                                    requestStrings[6], requestStrings[7], requestStrings[7] | 0x1b0))) {
                                cABM = "";
                            } else {
                                cABM = json
                                        .getString(decodeRequest(
                                                requestStrings[6], requestStrings[7], requestStrings[7] | 0x1b0));
                            }
                            messageHandler.dispatchEvent(cAM, cABM);
                            handler.sendEmptyMessage(8);
                            return;
                        }
                        // The response type must match what this view's bannerType accepts. In
                        // this in-app branch, one type also needs a media type that selects
                        // placementType, two other types are accepted as they are, and a fourth is
                        // shown only when canShowMR is set.
                        if (bannerType.equals(decodeRequest(
                                requestStrings[6], requestStrings[25], 450))) {// For the inapp banner
                            if (type.equals(decodeRequest(
                                    requestStrings[308], requestStrings[39], 272))) {
                                // getString() throws if the media type field is missing, which
                                // reaches the catch and reports a retrieval error. "MIT" and "MIN"
                                // each select a placementType, and any other value stops here with
                                // an error.
                                String mediaType = json
                                        .getString(decodeRequest(
                                                requestStrings[286], requestStrings[389],
                                                requestStrings[389] | 0x180));
                                if (mediaType.equals("MIT")) {
                                    placementType = decodeRequest(
                                            requestStrings[25], requestStrings[25], 290);
                                } else if (mediaType.equals("MIN")) {
                                    placementType = decodeRequest(
                                            requestStrings[286], requestStrings[25], requestStrings[25] | 0x125);
                                } else {
                                    message = "Invalid placement type for rich media.";
                                    AdLog.info(message);
                                    messageHandler.onAdError(message);
                                    return;
                                }
                                parseAd(json, type);
                            } else if ((type.equals(decodeRequest(
                                    -requestStrings[291], requestStrings[25], requestStrings[25] | 0x116)))
                                    || (type.equals(decodeRequest(
                                            requestStrings[389], requestStrings[362], 202)))) {
                                parseAd(json, type);
                            } else if (type.equals(decodeRequest(
                                    requestStrings[7], requestStrings[7], 369))) {
                                // When canShowMR is false, the ad is dropped with only a warning
                                // and the listener is not told.
                                if (canShowMR) {
                                    parseAd(json, type);
                                } else {
                                    message = "Can not show this ad.";
                                    AdLog.warn(message);
                                }
                            } else {
                                // This in-app branch reports an unknown type through onAdError(),
                                // while the other branches use noAdListener().
                                message = "Invalid banner type in inappad json: "
                                        + type;
                                AdLog.info(message);
                                messageHandler.onAdError("Incorrect banner recived.");
                            }
                        } else if (bannerType.equals(decodeRequest(
                                requestStrings[308], requestStrings[39], 272))) {
                            // This bannerType accepts only a response of exactly the same type.
                            if (type.equals(decodeRequest(
                                    requestStrings[308], requestStrings[39], 272))) {
                                parseAd(json, type);
                            } else {
                                message = "Invalid banner type in json: "
                                        + type;
                                AdLog.info(message);
                                messageHandler.noAdListener();
                            }
                        } else if (bannerType.equals(decodeRequest(
                                -requestStrings[291], requestStrings[25], requestStrings[25] | 0x116))) {
                            // This bannerType accepts its own type or the one alternative type
                            // that the in-app branch also accepts.
                            if ((bannerType.equals(type)) 
                                    || (type.equals(decodeRequest(
                                            requestStrings[389], requestStrings[362], 202)))) {
                                parseAd(json, type);
                            } else {
                                message = "Invalid banner type in json: "
                                        + type;
                                AdLog.info(message);
                                messageHandler.noAdListener();
                            }
                        } else if (bannerType.equals(decodeRequest(
                                requestStrings[7], requestStrings[7], 369))) {
                            // This bannerType needs an exact match with the response type.
                            if (bannerType.equals(type)) {
                                parseAd(json, type);
                            } else {
                                message = "Invalid banner type in json: "
                                        + type;
                                AdLog.info(message);
                                messageHandler.noAdListener();
                            }
                        } else {
                            // Any other non-null bannerType gets noAdListener() whatever the
                            // response type.
                            message = "Invalid banner type in json: "
                                    + type;
                            AdLog.info(message);
                            messageHandler.noAdListener();
                        }
                    } catch (Exception error) {
                        AdLog.warnThrowable("error occurred while parsing banner", error);
                        messageHandler
                                .onAdError("Error occurred while retriving ad.");
                    } finally {
                        isAdRequestInProgress = false;
                    }
                }

                /*
                 * Used internally.
                 */
                @SuppressWarnings({ "unchecked", "rawtypes" })
                @Override
                public final void onFailure() {
                    try {
                        String adURL;
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        // Set before the URL and thread are prepared; onResult() clears it.
                        isAdRequestInProgress = true;
                        // The URL follows bannerType: one value uses the rmb keys, another the
                        // inapp keys, and anything else, null included, the bn keys. Test mode
                        // swaps in the matching test key.
                        if ((bannerType != null)
                                && (bannerType.equals(decodeRequest(
                                        requestStrings[308], requestStrings[39], 272)))) {
                            adURL = url
                                    .getUrl(
                                            Url.UrlKey.rmbreq,
                                            decodeRequest(
                                                    56, requestStrings[389], requestStrings[3]));
                            if (isTestMode) {
                                adURL = url
                                        .getUrl(Url.UrlKey.rmbtes,
                                                decodeRequest(
                                                        -requestStrings[260], requestStrings[389],
                                                        requestStrings[389] | 0x185));
                            }
                        } else if ((bannerType != null)
                                && (bannerType.equals(decodeRequest(
                                        requestStrings[6], requestStrings[25], 450)))) {
                            adURL = url
                                    .getUrl(
                                            Url.UrlKey.inappreq,
                                            decodeRequest(
                                                    requestStrings[259] + 1, requestStrings[389],
                                                    requestStrings[389] | 0x8b));
                            if (isTestMode) {
                                adURL = url
                                        .getUrl(Url.UrlKey.inapptes,
                                                decodeRequest(
                                                        -requestStrings[2], requestStrings[389],
                                                        -requestStrings[2]));
                            }
                        } else {
                            adURL = url
                                    .getUrl(Url.UrlKey.bnreq,
                                            decodeRequest(
                                                    64, requestStrings[389], requestStrings[389] | 0xcd));
                            if (isTestMode) {
                                adURL = url
                                        .getUrl(Url.UrlKey.bntes,
                                                decodeRequest(
                                                        requestStrings[259] + 1, requestStrings[389],
                                                        requestStrings[389] | 0x132));
                            }
                        }

                        if(uber > 0)
                            params.add(new BasicNameValuePair("uber", uber+""));
                        params.add(new BasicNameValuePair(
                                decodeRequest(
                                        requestStrings[142], -requestStrings[291], requestStrings[291]), bannerType));
                        params.add(new BasicNameValuePair(
                                "supports", DeviceInfo.toJsonFlags(getContext()) + ""));
                        // Concatenating with "" sends the text null when placementType has not yet
                        // been set by an in-app rich media response.
                        params.add(new BasicNameValuePair(
                                "placement_type", placementType + ""));
                        params.add(new BasicNameValuePair(
                                "canShowMR", String.valueOf(canShowMR)));
                        // The HttpTask runs on a new thread named AdView, kept in adThread so that
                        // removeTimerThread() can interrupt it. This callback is passed in as
                        // well.
                        HttpTask getAdTask = new HttpTask(
                                getContext(), this, params, adURL, 0L, true);
                        adThread = new Thread(getAdTask, "AdView");
                        adThread.start();
                    } catch (Exception error) {
                        AdLog.errorThrowable("Request error", error);
                    }
                }

                // Produces length + 4 characters. The first is first + 97, and character k (for k
                // of 1 or more) is the previous value minus requestStrings[offset + 4 + k] plus 3.
                // For example, length 2 gives 6 characters read from entries offset + 5 to offset
                // + 9. Each value is kept as a byte, read as a character from 0 to 255, and the
                // result is interned.
                private String decodeRequest(
                        int length, int first, int offset) {
                    int size = length + 4;
                    byte[] source = requestStrings;
                    int index = offset + 4;
                    int value = first + 97;
                    byte[] chars = new byte[size];
                    int last = size - 1;
                    int pos;
                    if (source == null) {
                        value = -last + index + 3;
                        pos = 0;
                    } else {
                        pos = 0;
                    }
                    while (true) {
                        chars[pos] = (byte) value;
                        int next = pos + 1;
                        if (pos == last) {
                            return new String(chars, 0).intern();
                        }
                        index++;
                        value = -source[index] + value + 3;
                        pos = next;
                    }
                }

            };
            try {
                // validate() runs on the calling thread before anything is sent; if it throws, its
                // message goes to the listener and no request starts.
                HttpTask.validate(getContext());
                cb.onFailure();
            } catch (Exception e) {
                messageHandler.onAdError(e.getMessage());
            }
        }
    }

    /**
     * Used internally.
     */
    @Override
    protected final void parseAd(JSONObject json, String newType) {
        // Called from the timer thread or the request thread. Parsing and sizing happen on that
        // thread, and the view swap is posted to the handler.
        try {
            banner360Parser = null;
            banner360Parser = new RemoteConfig(getContext(), json);

            // The type that onConfigurationChanged() treats as the MraidView case uses
            // parseUpdate(); every other type uses parseInitial().
            if (newType.equals(decode(
                    -encodedStrings[131], 750, encodedStrings[9] + 1))) {
                banner360Parser.parseUpdate();
            } else {
                banner360Parser.parseInitial();
            }
            // Sizing happens before the post, so onMeasure() and the new child's dp size already
            // use the parsed dimensions.
            resizeBanner(banner360Parser.getAdType(),
                    banner360Parser.getWidth(), banner360Parser.getHeight());

            handler.post(new Runnable() {
                private final byte[] typeChars = {22, 61, 120, 47, -11, -8, 3, -11, 12, -10, -3, 3, -10};

                @Override
                public final void run() {
                    // Responses of the decoded type take the rich media path; everything else gets
                    // an image banner.
                    if (newType.equals(decodeType())) {


                        // DeviceInfo.getLocale() holds the script text that MraidJsDownloader
                        // stores with setLocale(). While that is empty and the parser is enabled,
                        // the script is downloaded first, and loadRichMediaAd() follows once the
                        // download ends, whether or not it succeeded.
                        if (banner360Parser.isEnabled() &&
                                (DeviceInfo.getLocale() == null
                                        || DeviceInfo.getLocale().isEmpty())) {
                            fetchJS();
                        } else {
                            loadRichMediaAd();
                        }

                    } else {
                        loadBannerAd();
                    }
                }

                // Builds 10 characters. The first is 114, and each next one is the previous value
                // plus typeChars[index] plus 2, with index running from 4, so entries 4 to 12 are
                // read.
                private String decodeType() {
                    byte[] source = typeChars;
                    byte[] chars = new byte[10];
                    int pos;
                    int value;
                    int index;
                    if (source == null) {
                        pos = 0;
                        value = 10 + 114 + 2;
                        index = 4 + 1;
                    } else {
                        value = 114;
                        index = 4;
                        pos = 0;
                    }
                    while (true) {
                        chars[pos] = (byte) value;
                        pos++;
                        if (pos == 10) {
                            return new String(chars, 0).intern();
                        }
                        value = source[index] + value + 2;
                        index++;
                    }
                }
            });

            // A positive timeout from the ad replaces the refresh interval and restarts the timer;
            // a value of 0, a negative value or the same value keeps the current schedule.
            int time = banner360Parser.getTimeoutSeconds();
            if ((time > 0) && (adRefreshTime != time)) {
                adRefreshTime = time;
                updateTimer();
            }
        } catch (JSONException error) {
            AdLog.error(decode(-encodedStrings[77], 296, encodedStrings[33]) + error.getMessage());
        } catch (Exception error) {
            AdLog.errorThrowable(decode(encodedStrings[785] - 1, 358, encodedStrings[88]), error);
        }
        // Cleared on every exit, parse errors included, so a preset JSON is parsed at most once.
        jsonObject = null;
    }

    /**
     * Used internally.
     */
    @Override
    protected final void loadBannerAd() {
        // Runs on the handler's thread through the runnable posted by parseAd().
        try {
            setBackGround();
            if (banner360Parser != null) {
                // With a positive limit the ad needs a link URL, otherwise a headline. If either
                // is missing, the current banner stays in place and only a warning is logged. A
                // null link URL throws and is reported through the catch.
                if (banner360Parser.getLimit() > 0) {
                    if (banner360Parser.getAdLinkUrl().equals("")) {
                        AdLog.warn(decode(encodedStrings[449], decodeOffset | 0x43, encodedStrings[0]));
                        return;
                    }
                } else if ((banner360Parser.getHeadline() == null)
                        || (banner360Parser.getHeadline().isEmpty())) {
                    AdLog.warn(decode(
                            encodedStrings[129] - 1, decodeOffset | 0x2a3, decodeOffset << 1));
                    return;
                }
                AdLog.info(decode(-encodedStrings[448], -encodedStrings[448] | 0x2d2,
                        (-encodedStrings[448] | 0x2d2) & 0x28));
                messageHandler.onAdLoadingListener();
                // Both fields are replaced, so removeTimerThread() and onConfigurationChanged()
                // see only the newest view.
                imageBanner = null;
                mraidView = null;
                imageBanner = new ImageBanner(getContext(), widthDp,
                        heightDp, handler,
                        banner360Parser, animationDrawListener, isTestMode, this);
                // Must run before addView(): it records the children present now, so the new
                // banner is not queued for removal.
                animateOldViews();
                Animation anim = createAnimation(false);
                // A null animation means the banner is added without one.
                if(anim != null) {
                	imageBanner.startAnimation(anim);
                }
                addView(imageBanner);
                AdLog.info(decode(
                        encodedStrings[100] - 1, (encodedStrings[100] - 1) | 0x286, encodedStrings[553]));
            } else {
                // Without a parsed ad, every child is dropped and the view is hidden before the
                // error is reported.
                removeAllViews();
                setVisibility(View.GONE);
                messageHandler.onAdError(decode(-encodedStrings[849], 806, encodedStrings[17]));
            }
        } catch (Exception error) {
            AdLog.logQuietly(decode(-encodedStrings[849], 806, encodedStrings[17]), error);
            messageHandler.onAdError(decode(-encodedStrings[849], 806, encodedStrings[17]));
        }
    }

    /**
     * Used internally.
     */
    private void fetchJS() {
        // onFailure() is the call that starts the script download; the loader later posts
        // loadRichMediaAd() back to this view's handler.
        MraidJsLoader loader = new MraidJsLoader(this);
        loader.onFailure();
    }

    /**
     * Used internally.
     */
    @Override
    protected final void loadRichMediaAd() {
        // Reached from parseAd()'s posted runnable or from RichMediaLoadRunnable after a script
        // download attempt; both run it on the handler's thread.
        try {
            setBackGround();
            if (banner360Parser != null) {
                // Same checks as loadBannerAd(), except that a null link URL is tested directly
                // and the app name replaces the headline. A failed check only logs and does not
                // tell the listener.
                if (banner360Parser.getLimit() > 0) {
                    if ((banner360Parser.getAdLinkUrl() == null)
                            || (banner360Parser.getAdLinkUrl().isEmpty())) {
                        AdLog.info(decode(encodedStrings[449], decodeOffset | 0x43, encodedStrings[0]));
                        return;
                    }
                } else if ((banner360Parser.getAppName() == null)
                        || (banner360Parser.getAppName().isEmpty())) {
                    AdLog.info(decode(
                            encodedStrings[100] - 1, 658, -encodedStrings[118]));
                    return;
                }
                AdLog.info(decode(-encodedStrings[448], 313, encodedStrings[88] + 1));
                messageHandler.onAdLoadingListener();
                imageBanner = null;
                mraidView = null;
                // Unlike the image banner, the MraidView receives messageHandler rather than
                // animationDrawListener.
                mraidView = new MraidView(getContext(), this, banner360Parser,
                        messageHandler);
                // As with the image banner, the current children are recorded before the new view
                // is added, so the new view stays.
                animateOldViews();
                Animation anim = createAnimation(false);
                if(anim != null) {
                	mraidView.startAnimation(anim);
                }
                addView(mraidView);
            } else {
                removeAllViews();
                setVisibility(View.GONE);
                AdLog.info(decode(
                        encodedStrings[100] - 1, 593, decodeOffset + 3));
                messageHandler.onAdError(decode(
                        encodedStrings[100] - 1, decodeOffset | 0x140, -encodedStrings[448]));
            }
        } catch (Exception error) {
            AdLog.logQuietly(decode(-encodedStrings[849], decodeOffset | 0xe2, encodedStrings[74]), error);
            messageHandler.onAdError(decode(-encodedStrings[849], decodeOffset | 0xe2, encodedStrings[74]));
        }
    }

    /**
     * Used internally.
     */
    @Override
    public final void setVisibility(int visibility) {
        // Returns early when nothing changes, so repeated hide messages are no-ops. Children are
        // updated first, then the container, all while holding the same monitor that getAd() and
        // init() use.
        if (super.getVisibility() == visibility) {
            return;
        }
        synchronized (this) {
            int childNo = getChildCount();
            for (int i = 0; i < childNo; i++) {
                getChildAt(i).setVisibility(visibility);
            }
            super.setVisibility(visibility);
        }
    }

    /**
     * Used internally.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        // On regaining focus after loadAd() has been called, this recreates the timer that focus
        // loss removed.
        if (hasWindowFocus) {
            if (isStartAdCalled) {
                loadAd();
            }
        } else {
            // Losing focus stops the timer and destroys the views shown. isStartAdCalled is left
            // alone, so regaining focus restarts ads.
            removeTimerThread();
        }
        super.onWindowFocusChanged(hasWindowFocus);
        getParent();
    }

    /**
     * Used internally.
     */
    @Override
    protected final void onAttachedToWindow() {
        // Restarts ads on attach if loadAd() had been called, for example after the view was
        // detached and the timer removed.
        if (isStartAdCalled) {
            loadAd();
        }
        super.onAttachedToWindow();
    }

    /**
     * Used internally.
     */
    @Override
    protected final void onDetachedFromWindow() {
        // Detaching stops the timer and destroys the current views, so no fetches run for a view
        // that is off screen.
        removeTimerThread();
        super.onDetachedFromWindow();
    }

    /**
     * Used internally.
     */
    @Override
    protected final void updateTimer() {
        // Only a running timer is rescheduled. If ads are stopped, the new interval takes effect
        // when loadAd() creates the next timer.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
                canFetchAd = true;
                timer = new Timer();
                TimerTask adAction = new TimerTask() {
                    @Override
                    public final void run() {
                        AdLog.init();
                        getAd();
                    }
                };
                // Unlike loadAd(), the first tick waits a full interval: with a timeout of 60,
                // ticks come at 60 s, 120 s and so on.
                timer.scheduleAtFixedRate(adAction, (adRefreshTime * 1000L),
                        (adRefreshTime * 1000L));
                AdLog.info(decode(
                        encodedStrings[1] - 1, 615, encodedStrings[100]) + adRefreshTime);
            }
        } catch (Exception expt) {
            AdLog.logQuietly(decode(encodedStrings[207], 377, -encodedStrings[849]), expt);
        }
    }

    /**
     * Used internally.
     */
    private void animateOldViews() {
        // Every child is queued in oldViews once. Without an animation no animation end sends
        // message 2, so it is sent here and the children go once the new view is added.
        int childNo = getChildCount();
        if (childNo > 0) {
        	// The result is only compared with null: a null animation means no animation end will
        	// send message 2.
        	Animation anim = createAnimation(true);
        	for (int i = 0; i < childNo; i++) {
        		// The contains check keeps a child from being queued twice when a new ad arrives
        		// before the previous removal has run.
        		if(getChildAt(i) != null && !oldViews.contains(getChildAt(i))) {
        			oldViews.add(getChildAt(i));
        		}
        	}
        	if(anim == null) {
        		handler.sendEmptyMessage(2);
        	}
        }
    }

    /**
     * Used internally.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are ignored. Both sides are measured EXACTLY at the pixel size last
        // set by resizeBanner(), which is 320 by 50 pixels before any ad is parsed.
        int widthSpec = MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
        this.setMeasuredDimension(width, height);
    }

    /**
     * Used internally.
     */
    @Override
    protected final void resizeBanner(String adType, int newWidthDp, int newHeightDp) {
        // Converts the ad's dp size to pixels, caps it at the screen size, and scales the other
        // side so that the aspect ratio is kept. Afterwards the dp fields may fall below the 320
        // by 50 minimum.
        DisplayMetrics dMetrics = getContext().getResources().getDisplayMetrics();
        float deviceDensity = dMetrics.density;
        // Sizes below 320 by 50 dp are raised to that minimum before conversion.
        if(newWidthDp < 320) {
        	newWidthDp = 320;
        }
        if(newHeightDp < 50) {
        	newHeightDp = 50;
        }

        // Adding 0.5f rounds to the nearest pixel: at density 2.625, 50 dp is 131.25 and becomes
        // 131.
        height = (int) (newHeightDp * deviceDensity + 0.5f);
        heightDp = newHeightDp;
        width = (int) (newWidthDp * deviceDensity + 0.5f);
        widthDp = newWidthDp;

        // A side larger than the screen is capped at the screen's pixel size.
        int maxHeight = height;
        int maxWidth = width;
        if (dMetrics.heightPixels < height) {
            maxHeight = dMetrics.heightPixels;
        }
        if (dMetrics.widthPixels < width) {
            maxWidth = dMetrics.widthPixels;
        }

        // Both ratios are at least 1, and each is 1 when that side fits. The larger ratio shows
        // which side overflows more, and both sides are scaled by it.
        float heightRatio = (float) height / (float) maxHeight;
        float widthRatio = (float) width / (float) maxWidth;

        // Example at density 2: a 320 by 600 dp ad is 640 by 1200 px, and on a 720 by 1000 px
        // screen the heightRatio of 1.2 wins. That gives width 533, height 1000, and 266 by 500
        // dp.
        if (heightRatio > widthRatio) {
            width = (int) (width / heightRatio);
            height = maxHeight;
            widthDp = (int) (width / deviceDensity);
            heightDp = (int) (height / deviceDensity);

            new StringBuilder().append(decode(
                    encodedStrings[129] - 1, 698, -encodedStrings[219]))
                    .append(heightRatio)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(widthRatio)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(width)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(height)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(widthDp)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(heightDp);
            AdLog.init();
        } else {

            // Example at density 2: 320 by 50 dp is 640 by 100 px, and on a 540 px wide screen the
            // widthRatio of about 1.185 gives height 84, width 540, and 270 by 42 dp. When both
            // sides fit, both ratios are 1 and the size is unchanged.
            height = (int) (height / widthRatio);
            width = maxWidth;
            widthDp = (int) (width / deviceDensity);
            heightDp = (int) (height / deviceDensity);


            new StringBuilder().append(decode(
                    encodedStrings[242], encodedStrings[242] | 0x2a0, encodedStrings[1]))
                    .append(heightRatio)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(widthRatio)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(width)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(height)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(widthDp)
                    .append(decode(encodedStrings[21], encodedStrings[21] | 0x2fe,
                            (encodedStrings[21] | 0x2fe) & 0x38)).append(heightDp);
            AdLog.init();
        }
    }

    /**
     * Used internally.
     */
    private void removeOldViews() {
    	// Removes each recorded view from this container, destroys it and forgets it.
    	for(View v: oldViews) {
    		// Runs on the handler's thread through message 2, so it never runs during the
    		// loadBannerAd() or loadRichMediaAd() that queued these views.
    		removeView(v);
    		if(v instanceof ImageBanner) {
    			((ImageBanner) v).destroy();
    		} else if(v instanceof MraidView) {
    			((MraidView) v).destroy();
    		}
    	}
    	oldViews.clear();
    }

    /**
     * Used internally.
     */
    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the size for the new screen dimensions and applies it to the view currently
        // shown.
        super.onConfigurationChanged(newConfig);
        try {
            if (banner360Parser != null) {
                String newType = banner360Parser.getAdType();

                // Three decoded types take the image banner path and one takes the MraidView path.
                // Any other type, or the absence of a parsed ad, leaves the layout alone.
                if (newType.equals(decode(encodedStrings[129] - 1, (encodedStrings[129] - 1) | 0x292,
                        encodedStrings[449]))
                        || newType
                        .equals(decode(encodedStrings[145], 769, -encodedStrings[219]))
                        || newType
                        .equals(decode(encodedStrings[29], 328, encodedStrings[0]))) {
                    // Queues removal of the old children; it runs after this method returns,
                    // because it goes through the handler.
                    handler.sendEmptyMessage(2);
                    resizeBanner(newType, banner360Parser.getWidth(),
                            banner360Parser.getHeight());

                    // Only an attached banner gets new layout params, sized to the recomputed
                    // pixel width and height that onMeasure() also uses.
                    if ((imageBanner != null) && (imageBanner.isAttached())) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                width, height);
                        updateViewLayout(imageBanner, lp);
                    }
                } else if (newType.equals(decode(-encodedStrings[131], 750, encodedStrings[9] + 1))) {
                    handler.sendEmptyMessage(2);
                    resizeBanner(decode(-encodedStrings[131], 750, encodedStrings[9] + 1),
                            banner360Parser.getWidth(),
                            banner360Parser.getHeight());

                    if ((mraidView != null) && (mraidView.isAttached())) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                width, height);
                        updateViewLayout(mraidView, lp);
                    }
                }
            }
        } catch (Exception error) {
            AdLog.warnThrowable(decode(-encodedStrings[849], 645, 26), error);
        }
    }

    /**
     * Used internally.
     */
    private void setBackGround() {
        // setBackground() exists from API 16 (JELLY_BEAN); older versions use
        // setBackgroundDrawable(). A null drawable clears the background, and any exception is
        // ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(bannerBgDrawable);
            } else {
                setBackgroundDrawable(bannerBgDrawable);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Used internally.
     */
    @Override
    protected final int getAdWidth() {
        // The pixel width from the last resizeBanner(), or 320 before any ad.
        return width;
    }

    /**
     * Used internally.
     */
    @Override
    protected final int getAdHeight() {
        // The pixel height from the last resizeBanner(), or 50 before any ad.
        return height;
    }
    
    /**
     * Shared table read by decode(); many call sites also take their arguments from entries of
     * this table.
     */
    private static final byte[] encodedStrings = {41, 51, 72, 14, 4, -13, 4, -34, 36, 46, 1, -2, 4, -81, 80, -11,
            1, 19, -2, 1, -12,
            0, -67, 88, -14, 2, 4, -6, -68, 77, 4, -13, 4, 6, 6, -6, -70, 67, 0, 14, 1, -8, 14, -81, 66, 4, -14, 20, -3,
            36, -13, 4, 6, 6, -6, -70, 67, 0, 14, 1, -8, 14, -81, 66, 4, -8, -5, 6, -8, 15, -7, 0, 6, -7, 8, 8, -13,
            -42, -25, 2, -4, 2, -46, 36, 5, -11, 7, -1, 38, -4, 12, -10, -7, 12, -2, 11, -9, 6, -6, -70, 34, 36, -13,
            20, -3, 19, -86, 71, 13, -2, -1, -76, 57, -10, 32, -49, -25, -2, -43, -25, 5, -11, 7, -1, -68, 86, -2, -5,
            -75, 74, 11, -82, 79, 8, -8, 1, 36, -67, 77, 4, -13, 4, 2, 0, -67, 84, 3, -17, 1, 3, 15, 1, -12, 16, -8, 1,
            14, 36, -67, 86, -2, -5, -75, 74, 11, -82, 79, 8, -8, 1, 46, 1, -2, 4, -81, 74, 6, -77, 80, 0, -42, 45, 0,
            -7, 4, -1, 15, -2, -16, 20, -10, 7, 0, -42, 38, -6, 14, -6, -1, 0, 20, 2, 13, -12, 15, -10, -71, 85, -10, 5,
            -7, -68, 68, 6, -6, 14, -6, -1, 0, -53, 17, -29, 36, -67, 79, 2, 6, -83, 77, 4, -13, 4, 2, 0, -53, -13, 46,
            38, -16, 9, -4, -67, 69, -2, 20, -18, -64, 74, 11, -82, 79, 8, -8, 1, -61, 36, -13, 20, -3, 19, -86, 69, 2,
            15, 2, -1, -2, 11, -19, 0, 38, -4, 12, -10, -7, 12, -2, 11, -9, 6, -6, -70, 34, 36, -13, 20, -3, 19, -60,
            -25, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 88, -14, 2, 4, -6, -68, 74, 6, -4, 12, -7, -2,
            18, -16, 6, -6, -70, 66, 4, 36, -67, 83, -12, 13, 5, -15, 15, 2, -14, 0, -67, 67, 4, 2, 10, 4, -8, 6, -6,
            -70, 83, -12, 2, 13, -12, 15, -10, -71, 85, -10, 5, -7, -54, -13, 34, 34, 14, 4, 3, -10, 6, -6, -70, 83,
            -12, 13, 5, -15, 15, 2, -69, 1, 1, -13, 36, -13, 20, -3, 19, -86, 70, 14, 1, -2, 4, -55, -25, 36, -67, 83,
            -12, 13, 5, -15, 15, 2, -83, 74, 11, -82, 69, 6, 11, -17, 2, 11, -6, 0, -53, 20, 9, 3, 8, -16, -16, 22, 5,
            -7, 14, -29, 21, 11, -12, -3, 4, -67, 66, 4, -15, 21, 11, -12, -3, 4, -4, -11, -2, 20, -14, -16, 22, 5, -7,
            14, -44, 52, -20, 3, 12, 5, -10, 7, 0, 18, 18, 2, -13, 14, -8, 6, -6, -70, 70, 20, -20, 3, 12, 5, -10, 7, 0,
            36, -67, 79, 2, 6, -83, 77, 4, -13, 4, 2, 0, -7, 0, 6, 13, -7, -13, 20, -12, -1, 18, -18, 14, -6, 6, -6, 36,
            -13, 4, 6, 6, -6, -70, 46, 38, -16, 9, -4, -67, 66, 4, -53, 1, 10, -3, 0, -8, 52, -18, -1, 18, -10, 7, 0,
            -77, 80, -11, 1, 19, -2, -12, 0, -67, 88, -14, 2, 4, -6, -68, 81, -14, 18, 2, -9, 6, -6, -70, 35, 32, 14, 1,
            -8, 14, -81, 66, 4, -67, 75, 10, -3, 0, -51, -25, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 88,
            -14, 2, 4, -6, -68, 77, 4, -13, 4, 6, 6, -6, -70, 83, -8, -5, 6, -71, 78, -7, 0, 6, -7, -64, 67, 0, 14, 1,
            -8, 14, -81, 66, 4, -14, 8, -42, 74, 11, -82, 69, 6, 11, -17, 2, 11, -6, 0, -55, -11, 81, -3, -6, -3, 19,
            -13, -68, 70, 10, -12, 2, 11, -6, -68, 85, -4, -78, 83, -12, -1, 3, 5, 14, -16, -68, 66, 4, 16, -68, 46, 1,
            -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 88, -14, 2, 4, -6, -68, 83, -12, 9, 3, 8, -12, 6, -6, -70,
            34, 36, 19, -12, -3, 19, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 88, -14, 2, 4, -6, -68, 77,
            4, -13, 4, 6, 6, -6, -70, 66, 4, -53, 14, 7, -70, 69, -2, 20, -18, -64, 74, 11, -82, 79, 8, -8, 1, 46, 2, 6,
            -11, -2, 14, -81, 66, 4, -67, 83, -12, 13, 5, -15, 15, 2, -83, 74, 11, -82, 66, 12, 7, -12, -3, 4, 22, -88,
            74, 6, -77, 81, 3, -2, -7, 12, -12, 15, 1, -68, -13, 49, 29, -6, -3, 19, -13, -68, 88, -21, 9, 12, -69, 1,
            1, 20, 9, 3, 8, -16, -16, 22, 5, -7, 14, -29, 21, 11, -12, -3, 4, 36, -13, 20, -3, 19, -86, 77, 4, 5, 2,
            -83, 71, 10, 7, -17, 19, -1, -68, -13, 51, 20, 9, 3, 8, -12, 6, -6, -70, 85, -11, 11, -12, -3, 4, -37, 1, 1};
    /**
     * Mixed into decode() arguments at several call sites, so changing it changes which strings
     * those calls produce.
     */
    private static int decodeOffset = 20;
    
    /**
     * Builds 57 - trim characters. The first is first + 32, and each next one is the previous
     * value plus encodedStrings[index] minus 1, with index starting at 815 - offset. For example,
     * offset 545 starts reading at entry 270, and trim 27 yields 30 characters. Each value is kept
     * as a byte, read as a character from 0 to 255, and the result is interned.
     */
    private static String decode(int first, int offset, int trim) {
        int length = 57 - trim;
        byte[] encodedChars = encodedStrings;
        int cursor = first + 32;
        int index = 815 - offset;
        byte[] chArray = new byte[length];
        int last = length - 1;
        int i;
        if (encodedChars == null) {
            i = 0;
            cursor = cursor + last - 1;
            index++;
        } else {
            i = 0;
        }
        while (true) {
            chArray[i] = (byte) cursor;
            if (i == last) {
                return new String(chArray, 0).intern();
            }
            i++;
            cursor = encodedChars[index] + cursor - 1;
            index++;
        }
    }

}
