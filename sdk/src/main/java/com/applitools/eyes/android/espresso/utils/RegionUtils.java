/*
 * Builds a Region covering a view's width and height, placed at the status-bar-adjusted location
 * from LocationUtils.
 */
package com.applitools.eyes.android.espresso.utils;

import android.view.View;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.components.IComponentsProvider;

public class RegionUtils {

    public static Region buildRegion(View view, IComponentsProvider componentsProvider) {
        Location location = LocationUtils.getLocation(view, componentsProvider);
        // Arguments are passed as width, height, y, then x; keep this order when editing the call.
        return new Region(
                view.getWidth(),
                view.getHeight(),
                location.getY(),
                location.getX()
        );
    }

}
