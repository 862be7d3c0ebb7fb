/*
 * Static helpers that build Location values: a zero origin, a view's screen position measured from
 * below the status bar, or a location taken from a Region.
 */
package com.applitools.eyes.android.espresso.utils;

import android.view.View;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.components.IComponentsProvider;

public class LocationUtils {

    public static Location empty() {
        return new Location(0, 0);
    }

    public static Location getLocation(View view, IComponentsProvider componentsProvider) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int statusBarHeight = componentsProvider.getStatusBarHeight(componentsProvider.scanForActivity(view.getContext()));
        // Example: a view at screen y 300 under a 60-pixel status bar gets y 240, and x is
        // unchanged.
        return new Location(location[0], location[1] - statusBarHeight);
    }

    public static Location getLocation(Region region) {
        return new Location(region);
    }
}
