/*
 * Stand-in for the MoPub ad SDK's error codes.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * The only code here; the real enum has many more.
     */
    NO_FILL
}
