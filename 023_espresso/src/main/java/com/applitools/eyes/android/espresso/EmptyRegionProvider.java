package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.RegionProvider;

/**
 * RegionProvider which doesn't provide region.
 */
abstract class EmptyRegionProvider implements RegionProvider {
    /**
     * @return An empty region.
     */
    public Region getRegion() {
        // Always returns Region.EMPTY, and subclasses supply the rest of RegionProvider.
        return Region.EMPTY;
    }

    public String getImage() {
        // No image is provided.
        return null;
    }
}
