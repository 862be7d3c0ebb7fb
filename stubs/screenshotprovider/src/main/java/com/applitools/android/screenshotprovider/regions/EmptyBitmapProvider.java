/*
 * Stand-in for the screenshotprovider library that the SDK calls when the NML screenshot provider
 * is on (the library itself cannot be had here). Only the members the SDK calls; see README.
 */
package com.applitools.android.screenshotprovider.regions;

import com.applitools.eyes.android.common.EmptyRegionProvider;

/**
 * Supplies no image of its own, so the whole current window is checked.
 */
public class EmptyBitmapProvider extends EmptyRegionProvider {
}
