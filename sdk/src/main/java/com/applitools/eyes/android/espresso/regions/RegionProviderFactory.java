/*
 * Picks the RegionProvider class for a view or an empty bitmap from the isNML flag. When it is
 * true, the screenshotprovider package's classes are built with no arguments. Otherwise this
 * package's providers get the given values.
 */
package com.applitools.eyes.android.espresso.regions;

import android.view.View;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.RegionProvider;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.components.IComponentsProvider;

public class RegionProviderFactory {
    public static RegionProvider createViewRegionProvider(View view, boolean hideCaret, IComponentsProvider componentsProvider,
                                                          boolean fully, int stitchingOverlap, ScreenshotMode screenshotMode,
                                                          boolean isNML){
        // In this branch every other argument, the view included, goes unused, so the returned
        // provider is not tied to this view.
        if (isNML) {
            return new com.applitools.android.screenshotprovider.regions.ViewRegionProvider();
        }
        return new ViewRegionProvider(view, hideCaret, componentsProvider, fully, stitchingOverlap, screenshotMode);
    }

    public static RegionProvider createEmptyBitmapProvider(Region targetRegion, Location targetLocation, boolean isNML){
        // Same switch: targetRegion and targetLocation are dropped when isNML is true.
        if(isNML){
            return new com.applitools.android.screenshotprovider.regions.EmptyBitmapProvider();
        }
        return new EmptyBitmapProvider(targetRegion,targetLocation);
    }
}
