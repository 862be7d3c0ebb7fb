/*
 * Stand-in for the screenshotprovider library that the SDK calls when the NML screenshot provider
 * is on (the library itself cannot be had here). Only the members the SDK calls; see README.
 */
package com.applitools.android.screenshotprovider.regions;

import com.applitools.eyes.android.common.EmptyRegionProvider;

/**
 * Hands back the current window's image as it was captured, as a whole.
 */
public class ViewRegionProvider extends EmptyRegionProvider {

    @Override
    public byte[] getImage(byte[] screenshotImage) {
        return screenshotImage;
    }
}
