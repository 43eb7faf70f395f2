package com.velraria.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Base view for ads, holding the placement type, banner type, banner animation
 * and listener shared by the concrete ad views.
 */
abstract class AdViewBase extends FrameLayout {

    static final String AD_TYPE_BACC = "BACC";
    static final String AD_TYPE_BACM = "BACM";
    static final String AD_TYPE_BAU = "BAU";

    /**
     * To specify the advertisement placement type
     */
    public static final String PLACEMENT_TYPE_INLINE = "inline";
    public static final String PLACEMENT_TYPE_INTERSTITIAL = "interstitial";

    /**
     * To specify the advertisement banner type
     */
    public static final String BANNER_TYPE_RICH_MEDIA = "rich_media";
    public static final String BANNER_TYPE_MEDIUM_RECTANGLE = "medium_rectangle";
    public static final String BANNER_TYPE_IN_APP_AD = "inappad";

    protected static final String BANNER_TYPE_IMAGE = "image";
    protected static final String BANNER_TYPE_TEXT = "text";

    /**
     * To specify the banner animation types
     */
    public static final String ANIMATION_TYPE_LEFT_TO_RIGHT = "left_to_right";
    public static final String ANIMATION_TYPE_TOP_DOWN = "top_down";
    public static final String ANIMATION_TYPE_FADE = "fade";

    /**
     * Width and height pairs: mobile 320 x 50, tablet 728 x 90, medium rectangle 300 x 250.
     */
    static final int BANNER_WIDTH_MOBILE = 320;

    static final int BANNER_WIDTH_TABLET = 728;

    static final int BANNER_HEIGHT_MOBILE = 50;

    static final int BANNER_HEIGHT_TABLET = 90;

    static final int BANNER_MEDIUM_RECTANGLE_HEIGHT = 250;

    static final int BANNER_MEDIUM_RECTANGLE_WIDTH = 300;

    static final int BACKGROUND_COLOR_DEFAULT = Color.TRANSPARENT;

    static final int TEXT_COLOR_DEFAULT = Color.WHITE;

    static final int REFRESH_AD = 30;

    protected static final int EVENT_BANNER_IMPRESSION = 14;
    /**
     * These work out to click 13 and error 89, both derived from the impression code 14.
     */
    protected static final int EVENT_BANNER_CLICK = EVENT_BANNER_IMPRESSION - 1;
    protected static final int EVENT_BANNER_ERROR = EVENT_BANNER_IMPRESSION + 75;

    /**
     * To specify which type of placement is associated with the FrameLayout
     */
    protected String placementType;

    /**
     * To specify the type of banner for HTML description
     */
    protected String bannerType;

    /**
     * Listener notified of the ad's events
     */
    protected AdListener adListener;

    /**
     * To specify which animation will appear during banner ad loading
     */
    protected String bannerAnimation;

    /**
     * False until showMRinInApp enables it.
     */
    protected boolean canShowMR;

    protected boolean isTestMode;

    private static final byte[] encodedStrings = {7, 75, -22, 41, 1, -2, 0, 15, -19, 4, 9, 6, -5, 9, -14, 8, 1, -5, 8, -4, 12, -6, 2, 1, -2, -10, -37, -8, 21, -11, 3, 5, 68, -65, -13, 5, -4, 12, -19, 11, -6, 1, 78, -84, -5, 9, 11, 43, 26, -5, -6, 15, -13, -1, -1, 11, -11, 11, 8, -11, 5, -1, 17, -5, -11, -8, 9, -5, 2, 3, -5, 9, 8, 1, -5, -12, 8, 14, -19, 13, 2, -17, 19, -13, 7, -5, 7, 5, -3, -1, 7, -1, -14, 21, -21, 5, 16, -19, 9, 2, -1, -12, -5, 13, -15, 0, 15, -3, -37, -8, 21, -11, 3, 5, 68, -80, 4, 11, -2, -2, -8, 8, -9, -6, 84, -84, -5, 9, 11, 69, -70, -9, -3, 82, -82, 9, 6, -5, 72, -77, 8, 1, -5, 8, 39, 26, 1, -20, -37, -8, 21, -11, 3, 5, 68, -66, 1, -13, 0, 9, -13, 82, -84, -5, 9, 11, 43, 26};
    private static int seed = 135;

    /**
     * Used to start loading the ad
     */
    public abstract void loadAd();

    /**
     * Used to stop the ad
     */
    public abstract void stopAd();

    protected abstract void getAd();

    protected abstract void init() throws Exception;

    protected abstract void updateTimer();

    protected abstract void loadBannerAd();

    protected abstract void loadRichMediaAd();

    protected abstract void resizeBanner(String adType, int w, int h);

    protected abstract void parseAd(JSONObject json, String bannerType);

    /**
     * Used to get the width of the ad
     */
    protected abstract int getAdWidth();

    /**
     * Used to get the height of the ad
     */
    protected abstract int getAdHeight();

    /**
     * The listener is captured here. A later change to the global listener reaches this view only
     * through setNewAdListener.
     */
    public AdViewBase(Activity activity) {
        super(activity);
        byte key = encodedStrings[30];
        placementType = decode(key, key | 0x3c, encodedStrings[39]);
        adListener = AdConfig.getAdListener();
        bannerType = decode(encodedStrings[9], 98, encodedStrings[39]);
        canShowMR = false;
        isTestMode = AdConfig.isTestMode();
    }

    protected AdViewBase(Context context) {
        super(context);
        byte key = encodedStrings[30];
        placementType = decode(key, key | 0x3c, encodedStrings[39]);
        adListener = AdConfig.getAdListener();
        bannerType = decode(encodedStrings[9], 98, encodedStrings[39]);
        canShowMR = false;
        isTestMode = AdConfig.isTestMode();
    }

    public AdViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        byte key = encodedStrings[30];
        placementType = decode(key, key | 0x3c, encodedStrings[39]);
        adListener = AdConfig.getAdListener();
        bannerType = decode(encodedStrings[9], 98, encodedStrings[39]);
        canShowMR = false;
        isTestMode = AdConfig.isTestMode();
    }

    /**
     * Used to add animation to banner ad; an unsupported value is logged and
     * replaced by the default animation
     *
     * @param bannerAnimation sets the animation of the banner ad
     */
    public void setBannerAnimation(String bannerAnimation) {
        if (bannerAnimation != null && (bannerAnimation.equals(decode(encodedStrings[4], encodedStrings[4] | 0x52, encodedStrings[77])) || bannerAnimation.equals(decode(-encodedStrings[25], 86, encodedStrings[15])) || bannerAnimation.equals(decode(encodedStrings[31], 56, encodedStrings[6])))) {
            this.bannerAnimation = bannerAnimation;
        } else {
            AdLog.error(decode(encodedStrings[28], -encodedStrings[2], encodedStrings[47]) + bannerAnimation);
            // A null value also lands here. Concatenation logs it as "null" before the default is
            // stored.
            this.bannerAnimation = decode(encodedStrings[4], encodedStrings[4] | 0x52, encodedStrings[77]);
        }
    }

    /**
     * Used to set the Advertisement placement type; an unsupported value is
     * logged and replaced by the default placement type
     *
     * @param placementType sets the placement type of the advertisements
     */
    public void setPlacementType(String placementType) {
        if (placementType != null && (placementType.equals(decode(encodedStrings[30], encodedStrings[30] | 0x3c, encodedStrings[39])) || placementType.equals(decode(encodedStrings[10], encodedStrings[10] | 0x24, encodedStrings[39])))) {
            this.placementType = placementType;
        } else {
            // A null value is logged and replaced by the default, the same as an unknown one.
            AdLog.error(decode(36, 104, encodedStrings[47]) + placementType);
            this.placementType = decode(encodedStrings[30], encodedStrings[30] | 0x3c, encodedStrings[39]);
        }
    }

    /**
     * Used to set the type of the banner advertisements; an unsupported value
     * is logged and replaced by the default banner type
     *
     * @param bannerType sets the type of the banner advertisements
     */
    public void setBannerType(String bannerType) {
        // Null counts as unsupported and is replaced by the default rather than stored.
        if (bannerType == null || !(bannerType.equals(decode(encodedStrings[9], 98, encodedStrings[39])) || bannerType.equals(decode(encodedStrings[79], encodedStrings[32], encodedStrings[0])) || bannerType.equals(decode(encodedStrings[0], encodedStrings[11], encodedStrings[22])))) {
            AdLog.error(decode(encodedStrings[82] - 1, 144, encodedStrings[47]) + bannerType);
            this.bannerType = decode(encodedStrings[9], 98, encodedStrings[39]);
        } else {
            this.bannerType = bannerType;
        }
    }

    /**
     * Use this to allow Medium Rectangle Ads in InApp Ad
     *
     * @param show whether Medium Rectangle Ads may be shown
     */
    public void showMRinInApp(boolean show) {
        this.canShowMR = show;
    }

    /**
     * Used to set the Ad Listener; null falls back to the global listener
     *
     * @param adListener to get the state of the the ad
     */
    public void setNewAdListener(AdListener adListener) {
        // Null restores the global listener as it is at the time of this call.
        if (adListener != null) this.adListener = adListener;
        else this.adListener = AdConfig.getAdListener();
    }

    /**
     * Used to create animation for banner ad
     *
     * @return animation for banner which has been already set
     */
    protected Animation createAnimation(boolean leaving) {
        // With true the banner leaves: the default animation fades from 1 to 0 over 700 ms, and
        // the other two slide one parent width right or one parent height down over 900 ms. With
        // false the banner enters: a fade from 0 to 1 over 1200 ms, or a slide in from one parent
        // width left or one parent height above. Null is returned when the setting matches none of
        // these, so callers must handle null.
        TranslateAnimation translateAnimation = null;
        AlphaAnimation alphaAnimation = null;
        if (leaving) {
            if (bannerAnimation != null && bannerAnimation.equals(decode(encodedStrings[4], encodedStrings[4] | 0x52, encodedStrings[77]))) {
                alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(700);
                return alphaAnimation;
            }
            if (bannerAnimation != null && bannerAnimation.equals(decode(-encodedStrings[25], 86, encodedStrings[15]))) {
                translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                translateAnimation.setDuration(900);
                // Starts slowly and speeds up, so the banner moves fastest at the end of the
                // slide.
                translateAnimation.setInterpolator(new AccelerateInterpolator());
            } else if (bannerAnimation != null && bannerAnimation.equals(decode(encodedStrings[31], 56, encodedStrings[6]))) {
                translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
                translateAnimation.setDuration(900);
                translateAnimation.setInterpolator(new AccelerateInterpolator());
            }
        } else {
            if (bannerAnimation != null && bannerAnimation.equals(decode(encodedStrings[4], encodedStrings[4] | 0x52, encodedStrings[77]))) {
                alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(1200);
                return alphaAnimation;
            }
            if (bannerAnimation != null && bannerAnimation.equals(decode(-encodedStrings[25], 86, encodedStrings[15]))) {
                translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                translateAnimation.setDuration(900);
                translateAnimation.setInterpolator(new AccelerateInterpolator());
            } else if (bannerAnimation != null && bannerAnimation.equals(decode(encodedStrings[31], 56, encodedStrings[6]))) {
                translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                translateAnimation.setDuration(900);
                translateAnimation.setInterpolator(new AccelerateInterpolator());
            }
        }
        return translateAnimation;
    }

    interface Callback {
        void onComplete();
    }

    /**
     * Builds a string of lengthKey + 3 characters from the table. The first character is 116 -
     * valueKey. Each next one subtracts encodedStrings[start + 4 + k] from the previous, for k =
     * 1, 2 and so on. For example, lengthKey 2 gives 5 characters and reads entries start + 5 to
     * start + 8. lengthKey must be at least -2, or the array access or allocation throws. Values
     * keep only their low 8 bits.
     */
    private static String decode(int lengthKey, int start, int valueKey) {
        int length = lengthKey + 3;
        int value = 116 - valueKey;
        byte[] data = encodedStrings;
        int index = start + 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        // The table is a non-null constant, so only the else branch runs.
        if (data == null) {
            pos = 0;
            value = index + -value;
            index++;
        } else {
            pos = 0;
        }
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0).intern();
            }
            pos++;
            value += -data[index];
            index++;
        }
    }
}
