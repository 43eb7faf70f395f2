package org.apache.http;

/**
 * Stand-in for Apache HttpCore's HttpRequest (android-all lacks it): only the header setter the
 * callers use.
 */
public interface HttpRequest {
    void addHeader(String name, String value);
}
