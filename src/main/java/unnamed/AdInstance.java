package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one AdUnit for a named section. Most getters read through adUnit.frame, so the constructor
 * refuses a null unit. The context must also be non-null, since it is used for the audio service
 * even when no SDK info exists.
 */
public class AdInstance implements Ad {
	/**
	 * Set last in the constructor from SystemClock.elapsedRealtime(), so it counts milliseconds
	 * since boot. Compare it only with other elapsedRealtime readings, not wall-clock time.
	 */
	private final long createdAt; // Time when this instance was created.

	private String advertiser;
	String assetKey;
	String clickUrl;
	String imageUrl;
	private String landingUrl;
	String impressionUrl;
	private String packageName;
	private double price; // App advertisement price
	private String currency; // App advertisement currency
	private String region; // App advertisement region
	private String language; // App advertisement language
	private int width; // ad width
	private int height; // ad height
	private String campaignId;
	String label;
	String placementId;
	Ad.AdExtras extras;
	int mode;
	String title;
	String text;
	int type;
	AdMediaInfo mediaInfo;
	AdConfig config;
	AdTracking tracking;

	String description;

	URL url;

	AdTrackingPixel firstPixel;

	AdTrackingPixel secondPixel;

	AdTrackingPixel thirdPixel;

	AdTrackingPixel fourthPixel;

	AdTrackingPixel fifthPixel;

	AdTrackingPixel sixthPixel;

	Long timestamp;

	AdUnit adUnit;

	private AudioManager audioManager;

	private WeakReference<View> viewRef = new WeakReference<>(null);

	private boolean active = true;

	private boolean checked;

	private AdContext adContext;

	private String section;
	private List<AdListener> listeners = new ArrayList<>();
	private AdStateMap stateMap;
	private int rank = -2;

	private String sourceUrl;
	private int position;
	private int clicks;

	/**
	 * The UUID for this ad instance;
	 */
	private String uuid = UUID.randomUUID().toString();

	private static final String TAG = "wm";

	/**
	 * Fires EV_PARTIAL_VIEWED at most once per key. The fired flag lives in the ViewAdContext, not
	 * here, so instances sharing a key share one firing. With any other context type the listener
	 * does nothing.
	 */
	private final AdListener viewabilityListener = new AdListener() {
		@Override
		public final void onViewabilityChanged() {

			if (adContext instanceof ViewAdContext) {
				ViewAdContext context = (ViewAdContext) adContext;

				String key = getKey();
				Boolean fired = context.partialViewFired.get(key);
				// A missing entry counts as not yet fired.
				if (fired == null || !fired.booleanValue()) {

					// Used only for the log line; the section record and dispatch below use this
					// instance's own adUnit.
					AdUnit unit = adContext.getAdState().currentAdUnit;
					Logger2.log(4, TAG, "Fire partial viewability for AdUnitId: " + unit.id + "for AdUnit: " + unit.toString());

					AdEventType adEventType = AdEventType.EV_PARTIAL_VIEWED;
					Map<String, String> parameters = Collections.emptyMap();

					Logger2.log(4, TAG, "Sending EventType:" + adEventType + " for AdUnitId:" + adUnit.id + " for AdUnitSection:" + section);
					if (parameters == null) {
						parameters = new HashMap<>();
					}
					// The section is recorded before the event is dispatched.
					adContext.getAdState().recordSection(section, adUnit.id);

					AdEventDispatcher.dispatch(adEventType, parameters, adContext.getContext(), adContext, adContext.getAdState(), 0);

					// The flag is set only after dispatch returns, so if dispatch throws, a later
					// viewability change tries again. The key is recomputed, so it follows mode as
					// it is now.
					key = getKey();
					context.partialViewFired.put(key, Boolean.TRUE);
				}

			}
		}
	};

	int index;

	public static final class ExtrasImpl implements Ad.AdExtras {
		private String key;
		private String value;
		private String label;
		private String detail;

		public ExtrasImpl(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Constructs the AdExtras implementation
		 * 
		 * @param key
		 * @param value
		 * @param label
		 */
		public ExtrasImpl(String key, String value, String label) {
			this.key = key;
			this.value = value;
			this.label = label;
			this.detail = null;
		}

	}

	private int bitrate;

	private int clipDuration;

	List<String> keywords;

	/**
	 * Immutable ad configuration object
	 * 
	 */
	public static final class AdConfig {
		private final URL url;
		private final int width;
		private final int height;
		private final String title;
		private final String description;
		private final String body;
		private final String label;
		private final String imageUrl;
		private final String iconUrl;
		private final boolean clickable;
		private final URL landingUrl;
		private final String packageName;
		private final String bidId;
		private final String[] tags;
		private final int maxDuration;
		private final int minDuration;

		/**
		 * Constructs the AdConfig
		 * 
		 * @param url
		 * @param width
		 * @param height
		 * @param title
		 * @param description
		 * @param body
		 * @param label
		 * @param imageUrl
		 * @param iconUrl
		 * @param clickable
		 * @param minDuration
		 * @param maxDuration
		 * @param landingUrl
		 * @param packageName
		 * @param bidId
		 * @param tags
		 */
		public AdConfig(URL url, int width, int height, String title, String description, String body, String label,
				String imageUrl, String iconUrl, boolean clickable, int minDuration, int maxDuration,
				URL landingUrl, String packageName, String bidId, String[] tags) {
			this.url = url;
			this.width = width;
			this.height = height;
			this.title = title;
			this.description = description;
			this.body = body;
			this.label = label;
			this.imageUrl = imageUrl;
			this.iconUrl = iconUrl;
			this.clickable = clickable;
			// The argument order puts minDuration before maxDuration; swapping them at a call site
			// still compiles, since both are int.
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
			this.landingUrl = landingUrl;
			this.packageName = packageName;
			this.bidId = bidId;
			// The tags array is kept as passed, not copied.
			this.tags = tags;
		}
	}

	/**
	 * Constructs the ad instance and registers its event parameters with the
	 * context.
	 * 
	 * @param adUnit
	 *            The ad unit
	 * @param context
	 *            The context
	 * @param section
	 *            The ad unit section
	 */
	public AdInstance(AdUnit adUnit, AdContext context, String section) {
		if (adUnit == null) {
			throw new IllegalArgumentException("AdUnit is null while creating internal adUnit.");
		}
		this.adUnit = adUnit;
		adContext = context;
		this.section = section;
		// Event parameters are built only when the SDK reports its info; otherwise the current
		// unit's eventParams stays as it was.
		AdSdkInfo sdkInfo = AdSdk.getInstance().sdkInfo;
		if (sdkInfo != null) {
			HashMap<String, Object> params = new HashMap<>();
			params.put(AdSdkInfo.Param.SDK_NAME.key, sdkInfo.getSdkName());
			params.put(AdSdkInfo.Param.SDK_VERSION.key, sdkInfo.getSdkVersion());
			params.put(AdSdkInfo.Param.API_KEY.key, sdkInfo.getApiKey());
			params.put(AdSdkInfo.Param.APP_ID.key, sdkInfo.getAppId());
			params.put(AdSdkInfo.Param.AD_TYPE.key, getAdType());
			// ADUNIT_ID carries the section name, not adUnit.id.
			params.put(AdSdkInfo.Param.ADUNIT_ID.key, this.section);
			String metadata = getMetadata();
			JSONObject json;
			// Metadata that is not valid JSON is logged and replaced by an empty object, so every
			// opt lookup below yields null.
			try {
				json = new JSONObject(metadata);
			} catch (JSONException e) {
				Logger2.log(4, TAG, "Error parsing JSON: " + e);
				json = new JSONObject();
			}
			String displayType = json.optString("displayType", null);
			json.optString("layoutType", null);
			int displayTypeId = AdSdk.toDisplayType(displayType);
			AdSdk.getLayoutType();
			params.put(AdSdkInfo.Param.AD_UNIT_DISPLAY_TYPE.key, displayTypeId);
			params.put(AdSdkInfo.Param.AD_INVENTORY_SOURCE_ID.key, json.optString("inventorySourceId", null));
			params.put(AdSdkInfo.Param.AD_TEMPLATE.key, 0);
			params.put(AdSdkInfo.Param.AD_ID.key, json.optString("id", null));
			// Media type is chosen by the available asset
			params.put(AdSdkInfo.Param.AD_MEDIA_TYPE.key,
					getAsset("videoUrl") != null ? 102 : getAsset("secHqImage") != null ? 100 : 101);
			// Replaces the whole map on the context's current unit, so when a section builds
			// several instances the last one constructed wins. Media type is 102 if a "videoUrl"
			// asset exists, else 100 for "secHqImage", else 101.
			adContext.getAdState().currentAdUnit.eventParams = params;
		}
		audioManager = (AudioManager) adContext.getContext().getSystemService(Context.AUDIO_SERVICE);
		stateMap = new AdStateMap();
		stateMap.put("FEEDBACK_STATE", 0);
		createdAt = SystemClock.elapsedRealtime();
	}

	/**
	 * Return the type of ad unit.
	 */
	public final String getAdType() {
		return this.adUnit.frame.adType;
	}

	@Override
	public final int getType() {
		return this.type;
	}

	/**
	 * Return the configuration information associated with this ad instance.
	 */
	@Override
	public final String getMetadata() {
		return this.adUnit.frame.display.content;
	}

	/**
	 * Return the duration this ad should be displayed.
	 */
	@Override
	public final long getDuration() {
		return this.adUnit.frame.duration;
	}

	/**
	 * Return the order for this ad instance.
	 */
	@Override
	public final int getOrder() {
		return this.adUnit.frame.order;
	}

	private boolean enabled;

	/**
	 * Every instance in a section shares one partial-view flag in mode 2. Other modes key by
	 * adUnit.toString(), so units with equal string forms also share one.
	 */
	private String getKey() {
		// Mode 2 is keyed by section
		if (mode == 2) {
			return section;
		}

		return adUnit.toString();
	}

	/**
	 * Return an AdAsset for the specified asset key or null if no such asset
	 * exists
	 * 
	 * @param key
	 *            The asset key
	 * @return an AdAsset for the specified asset key or null if the AdAsset was
	 *         not found
	 */
	@Override
	public final AdAssetWrapper getAsset(String key) {
		// Invalid key
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		// Find the asset
		for (AdAsset asset : adUnit.getAssets()) {
			// The first asset with a matching key wins. Each call returns a new wrapper, so two
			// calls give distinct objects.
			if (asset.key.equals(key)) {
				return new AdAssetWrapper(asset);
			}

		}
		return null;
	}

	/**
	 * @category Properties
	 * @return The click url. May be null.
	 */
	@Override
	public final String getClickUrl() {
		return this.clickUrl;
	}

	/**
	 * @category Properties
	 * @return The landing url for the Ad as a String.
	 */
	@Override
	public final String getLandingUrl() {
		return this.landingUrl;
	}

	/**
	 * @category Properties
	 * @return The impression url. May be null.
	 */
	@Override
	public final String getImpressionUrl() {
		return this.impressionUrl;
	}

	/**
	 * @category Properties
	 * @return The image url. May be null.
	 */
	@Override
	public final String getImageUrl() {
		return this.imageUrl;
	}

	/**
	 * @category Properties
	 * @return The associated label.
	 */
	@Override
	public final String getLabel() {
		return this.label;
	}

	/**
	 * @category Properties
	 * @return The asset key.
	 */
	@Override
	public final String getAssetKey() {
		return this.assetKey;
	}

	/**
	 * Sets the advertisement source url
	 * 
	 * @param sourceUrl
	 *            The advertisement source url
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
		return this;
	}

	@Override
	public final Ad setPosition(int position) {
		this.position = position;
		return this;
	}

	@Override
	public final Ad setAdvertiser(String advertiser) {
		this.advertiser = advertiser;
		return this;
	}

	/**
	 * Sets the advertisement title
	 * 
	 * @param title
	 *            The advertisement title
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setTitle(String title) {
		this.title = title;
		return this;
	}

	@Override
	public String toString() {
		// Shows only the ad type: an ad type of "x" prints as {Ad[type=x]}.
		return (new StringBuilder("{Ad[type=")).append(this.getAdType())
				.append("]}").toString();
	}

	@Override
	public final String getPackageName() {
		return this.packageName;
	}

	/**
	 * Sets the Android app package name.
	 * 
	 * @param packageName
	 *            The Android app package name.
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	/**
	 * Sets the Android app advertisement price
	 * 
	 * @param price
	 *            The Android app advertisement price
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setPrice(double price) {
		this.price = price;
		return this;
	}

	/**
	 * Sets the Android app advertisement price currency
	 * 
	 * @param currency
	 *            The Android app advertisement price currency
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setCurrency(String currency) {
		this.currency = currency;
		return this;
	}

	/**
	 * Sets the Android app advertisement region
	 * 
	 * @param region
	 *            The Android app advertisement region
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setRegion(String region) {
		this.region = region;
		return this;
	}

	/**
	 * Sets the Android app advertisement language
	 * 
	 * @param language
	 *            The Android app advertisement language
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setLanguage(String language) {
		this.language = language;
		return this;
	}

	/**
	 * Sets the ad width
	 * 
	 * @param width
	 *            The ad width
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setWidth(int width) {
		this.width = width;
		return this;
	}

	/**
	 * Sets the ad height
	 * 
	 * @param height
	 *            The ad height
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setHeight(int height) {
		this.height = height;
		return this;
	}

	/**
	 * Sets the ad campaign identifier
	 * 
	 * @param campaignId
	 *            The ad campaign identifier
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setCampaignId(String campaignId) {
		this.campaignId = campaignId;
		return this;
	}

	/**
	 * Reset the click count of this AdInstance.
	 * 
	 * @return The same Ad instance.
	 */
	@Override
	public final Ad resetClicks() {
		clicks = 0;
		return this;
	}

	/**
	 * Set the asset bitrate.
	 * 
	 * @param bitrate
	 *            The ad asset bitrate
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setBitrate(int bitrate) {
		this.bitrate = bitrate;
		return this;
	}

	/**
	 * Set the Ad duration.
	 * 
	 * @param clipDuration
	 *            The Ad duration
	 * @return The ad instance for method chaining
	 */
	@Override
	public final Ad setClipDuration(int clipDuration) {
		this.clipDuration = clipDuration;
		return this;
	}
}
