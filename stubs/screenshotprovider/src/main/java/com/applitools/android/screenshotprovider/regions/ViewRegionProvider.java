/*
 * Stand-in for the screenshotprovider library that the SDK calls when the NML screenshot provider
 * is on (the library itself cannot be had here). Only the members the SDK calls; see README.
 */
package com.applitools.android.screenshotprovider.regions;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.RegionProvider;

/**
 * Hands back the current window's image as it was captured, as a whole.
 */
public class ViewRegionProvider implements RegionProvider {

    @Override
    public Region getRegion() {
        return Region.EMPTY;
    }

    @Override
    public byte[] getImage(byte[] screenshotImage) {
        return screenshotImage;
    }

    @Override
    public Location getLocation() {
        return new Location(0, 0);
    }
}
