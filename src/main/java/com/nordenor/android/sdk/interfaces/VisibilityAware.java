/*
 * Declares one callback through which implementers receive an int visibility value.
 */
package com.nordenor.android.sdk.interfaces;

public interface VisibilityAware {
    void onVisibilityCheck(int visibility);
}
