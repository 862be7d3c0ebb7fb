package com.applitools.eyes.android.components;

public final class BuildConfig {

    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.applitools.eyes.android.components";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 50;
    public final static String VERSION_NAME = "4.0.0";
    public final static String FLAVOR = "";
}
