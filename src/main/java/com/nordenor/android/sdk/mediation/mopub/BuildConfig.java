package com.nordenor.android.sdk.mediation.mopub;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordenor.android.sdk.mediation.mopub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dex";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
