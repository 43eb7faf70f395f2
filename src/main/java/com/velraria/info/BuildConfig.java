package com.velraria.info;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
