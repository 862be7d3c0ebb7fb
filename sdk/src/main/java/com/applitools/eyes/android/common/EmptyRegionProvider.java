/*
 * Answers every RegionProvider query with an empty result (Region.EMPTY, a null image and location
 * (0, 0)) through one shared INSTANCE.
 */
package com.applitools.eyes.android.common;

public class EmptyRegionProvider implements RegionProvider {
    public static final EmptyRegionProvider INSTANCE = new EmptyRegionProvider();

    @Override
    public Region getRegion() {
        return Region.EMPTY;
    }

    @Override
    public byte[] getImage(byte[] screenshotImage) {
        return null;
    }

    @Override
    public Location getLocation() {
        return new Location(0, 0);
    }
}
