package com.applitools.eyes.android.components;

/**
 * Automatic com.applitools.eyes.android.components.BuildConfig class, used to understand the environment which it was build.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.applitools.eyes.android.components";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "4.7.9";
}
