package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.RegionProvider;

/**
 * {@link RegionProvider} used by CheckWindow; provides an empty region and no image.
 */
abstract class WindowRegionProvider implements RegionProvider {

    @Override
    public Region getRegion() {
        // Always Region.EMPTY; CheckWindow supplies no region of its own.
        return Region.EMPTY;
    }

    @Override
    public String getImage() {
        return null;
    }
}
