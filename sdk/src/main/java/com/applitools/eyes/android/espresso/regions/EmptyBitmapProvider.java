/*
 * A RegionProvider that reports the region and location fixed at construction and supplies no
 * image bytes.
 */
package com.applitools.eyes.android.espresso.regions;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.RegionProvider;

public class EmptyBitmapProvider implements RegionProvider {
    private final Region targetRegion;
    private final Location targetLocation;

    public EmptyBitmapProvider(Region region, Location location){
        targetRegion = region;
        targetLocation = location;
    }

    @Override
    public  Region getRegion() {
        return targetRegion;
    }

    @Override
    public byte[] getImage(byte[] screenshotImage) {
        // Null whatever screenshot is passed, so the region and location carry all of this
        // provider's information.
        return null;
    }

    @Override
    public Location getLocation() {
        return targetLocation;
    }
}
