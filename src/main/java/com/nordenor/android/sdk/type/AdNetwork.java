/*
 * Maps each supported ad network to a fixed integer level and to a factory that builds that
 * network's AdNetworkSupport adapter from a JSONObject. A caller picks a constant, may read its
 * level through getApiLevel, then calls getSupport with the network's JSON settings. Each call
 * constructs a new adapter and hands it the JSONObject unchanged. Any JSONException from the
 * adapter constructor propagates out of getSupport to the caller.
 */
package com.nordenor.android.sdk.type;

import com.nordenor.android.sdk.networks.AdNetworkSupport;
import com.nordenor.android.sdk.networks.adapters.AdIquitySupport;
import com.nordenor.android.sdk.networks.adapters.AdMobSupport;
import com.nordenor.android.sdk.networks.adapters.AdvertisingComSupport;
import com.nordenor.android.sdk.networks.adapters.AirpushSupport;
import com.nordenor.android.sdk.networks.adapters.AmazonSupport;
import com.nordenor.android.sdk.networks.adapters.BrightRollSupport;
import com.nordenor.android.sdk.networks.adapters.CaulySupport;
import com.nordenor.android.sdk.networks.adapters.InMobiSupport;
import com.nordenor.android.sdk.networks.adapters.InnerActiveSupport;
import com.nordenor.android.sdk.networks.adapters.MassiveImpactSupport;
import com.nordenor.android.sdk.networks.adapters.MillenialMediaSupport;
import com.nordenor.android.sdk.networks.adapters.MobFoxSupport;
import com.nordenor.android.sdk.networks.adapters.MojivaSupport;
import com.nordenor.android.sdk.networks.adapters.SmaatoSupport;
import com.nordenor.android.sdk.networks.adapters.TapItSupport;
import com.nordenor.android.sdk.networks.adapters.VdopiaSupport;
import com.nordenor.android.sdk.networks.adapters.VideMobSupport;
import com.nordenor.android.sdk.networks.adapters.VservSupport;
import com.nordenor.android.sdk.networks.adapters.VungleSupport;
import com.nordenor.android.sdk.networks.adapters.WapStartSupport;
import com.nordenor.android.sdk.networks.adapters.YOCSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant supplies its own getSupport body, and the compiler rejects a constant without one
 * because the method is abstract. Adding a network therefore takes a new constant with its level
 * and a getSupport body.
 */
public enum AdNetwork {
	AD_MOB(9) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject params) throws JSONException {
            // Every constant follows this same pattern: a single constructor call with no checks
            // of the JSON, so an empty or incomplete object is left to the adapter to accept or
            // reject.
            return new AdMobSupport(params);
        }
    },
	IN_MOBI(8) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject params) throws JSONException {
            return new InMobiSupport(params);
        }
    },
	
	SMAATO(5) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject params) throws JSONException {
            return new SmaatoSupport(params);
        }
    },
    
	/**
	 * Holds the lowest level of all constants, 3.
	 */
	MILLENNIAL_MEDIA(3) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject params) throws JSONException {
            return new MillenialMediaSupport(params);
        }
    },
    
    /**
     * Shares level 8 with IN_MOBI and five other constants, so two networks can report the same
     * level.
     */
    INNERACTIVE(8) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new InnerActiveSupport(json);
        }
    },
    
    YOC_PERFORMANCE(5) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new YOCSupport(json);
        }
    },
	
	TAP_IT(4) {
	    @Override
	    public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
	        return new TapItSupport(json);
	    }
	},
    
    WAP_START(7) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new WapStartSupport(json);
        }
    },
    
    MOJIVA(5) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new MojivaSupport(json);
        }
    },
    
    ADIQUITY(9) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new AdIquitySupport(json);
        }
    },
    
    CAULY(4) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new CaulySupport(json);
        }
    },
    VSERV_SDK(8) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new VservSupport(json);
        }
    },
    
    MASSIVE_IMPACT(8) {
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new MassiveImpactSupport(json);
        }
    },
    
    MOB_FOX(8) {
    	@Override
    	public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
    		return new MobFoxSupport(json);
    	}
    },

    ADVERTISING_COM(7){
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new AdvertisingComSupport(json);
        }
    },
    AIR_PUSH(9){
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new AirpushSupport(json);
        }
    },
    VDOPIA(8){
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new VdopiaSupport(json);
        }
    },
    VUNGLE(9){
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new VungleSupport(json);
        }
    },
    AMAZON(4){
        @Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new AmazonSupport(json);
        }
    },
    BRIGHT_ROLL(8){
    	@Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new BrightRollSupport(json);
        }
    },
    /**
     * Holds the highest level of all constants, 10, one above the four constants at 9.
     */
    VIDE_MOB(10){
    	@Override
        public final AdNetworkSupport getSupport(JSONObject json) throws JSONException {
            return new VideMobSupport(json);
        }
    };
    
    /**
     * Final and set only by the constructor, so each constant's level never changes at runtime.
     * Seven constants use 8, so a level cannot be mapped back to a single network.
     */
    private final int apiLevel;
    
    /**
     * Returns the value given in the constant's declaration, for example 9 for AD_MOB and 3 for
     * MILLENNIAL_MEDIA.
     */
    public int getApiLevel() {
		return apiLevel;
	}

    /**
     * Enum constructors are implicitly private, so the constants listed above are the only
     * instances and the only places a level is assigned.
     */
    private AdNetwork(int apiLevel) {
    	this.apiLevel = apiLevel;
    }
    
    /**
     * Returns a new adapter on every call rather than a cached one, so two calls produce two
     * independent objects for the same network.
     */
    public abstract AdNetworkSupport getSupport(JSONObject json) throws JSONException;
}
