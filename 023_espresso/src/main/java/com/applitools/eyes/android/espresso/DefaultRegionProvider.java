/*
 * Base for region providers that report no region, returning Region.EMPTY and leaving image and
 * location to subclasses.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.RegionProvider;

abstract class DefaultRegionProvider implements RegionProvider {

    @Override
    public Region getRegion() {
        return Region.EMPTY;
    }

}
