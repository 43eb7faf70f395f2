/*
 * Lists network parameter keys, each constant holding a string equal to its own name and returned
 * by getValue.
 */
package com.nordenor.android.sdk.type;

public enum AdvertisingNetworkParameter {
	NETWORK_ID("NETWORK_ID"),
	SUBNETWORK_ID("SUBNETWORK_ID"),
	SERVE_DOMAIN("SERVE_DOMAIN"),
	PUBLISHER_ID("PUBLISHER_ID"),
	APPLICATION_ID("APPLICATION_ID"),
	ADSPASE_ID("ADSPASE_ID"),
	PLACEMENT_ID("PLACEMENT_ID"),
	SITE_ID("SITE_ID"),
	ZONE_ID("ZONE_ID"),
	APP_KEY("APP_KEY"),
	APPLICATION_KEY("APPLICATION_KEY"),
	CAMPAIGN_ALIAS("CAMPAIGN_ALIAS"),
    SECRET_KEY("SECRET_KEY"),
    API_KEY("API_KEY"),
    SITE_PLACEMENT_ID("SITE_PLACEMENT_ID"),
    /**
     * NONE carries the literal string NONE, not null, so getValue returns a non-null string for
     * every constant.
     */
    NONE("NONE");
    
    private AdvertisingNetworkParameter(final String value) {
    	this.value = value;
    }
    
    private final String value;
    
    public final String getValue() {
    	return value;
    }
}
