/*
 * Stand-in for the MoPub reward of a rewarded video (the ad network is not to be had here).
 */
package com.mopub.common;

public class MoPubReward {
}
