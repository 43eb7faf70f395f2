/*
 * Three kinds of synchronization, for clicks, impressions and impression beacons, with no data
 * attached.
 */
package com.nordenor.android.sdk.type;

public enum SynchronizationType {
	CLICK_SYN, IMPRESSION_SYN, IMPRESSION_BEACONS_SYN;
}
