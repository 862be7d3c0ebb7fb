package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.core.RegionProvider;

/**
 * {@link RegionProvider} used by CheckRegion; subclasses supply the region, no image is provided.
 */
abstract class RegionOnlyProvider implements RegionProvider {

    /**
     * Always null; only the region is supplied.
     */
    @Override
    public String getImage() {
        return null;
    }
}
