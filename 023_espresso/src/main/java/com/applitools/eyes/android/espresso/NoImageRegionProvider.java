/*
 * Base for region providers that supply no image: getImage returns null, other methods left to
 * subclasses.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.core.RegionProvider;

abstract class NoImageRegionProvider implements RegionProvider {

    @Override
    public byte[] getImage() {
        return null;
    }

}
