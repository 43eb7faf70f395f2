/*
 * This stub has no setSecurityProvider, so unlike the SDK's activity, nothing can register a
 * provider here.
 */
package com.dropbox.client2.android;

import java.security.SecureRandom;

/**
 * Stand-in for the Dropbox v1 Android SDK's AuthActivity: only the nested SecurityProvider hook
 * the code names (no sign-in screen; tokens come from the server settings).
 */
public class AuthActivity {
    public interface SecurityProvider {
        SecureRandom getSecureRandom();
    }
}
