package com.applitools.eyes.android.common.utils;

/**
 * Holds only constants; SERVER_URL has no trailing slash.
 */
public class Config {
    /**
     * The current address of the server that Eyes connects to.
     */
    public static final String SERVER_URL = "https://eyesapi.applitools.com";
}
