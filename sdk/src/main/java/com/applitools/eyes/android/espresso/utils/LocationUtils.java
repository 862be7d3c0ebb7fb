/*
 * Builds Location values, either from a view's screen position shifted up by the status bar height
 * or from a region.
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
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int statusBarHeight = componentsProvider.getStatusBarHeight(view.getContext());
        int x = viewLocation[0];
        // With a screen y of 300 and a 75-pixel status bar, y becomes 225, while x stays the raw
        // screen x.
        int y = viewLocation[1] - statusBarHeight;
        return new Location(x, y);
    }

    public static Location getLocation(Region region) {
        return new Location(region);
    }

}
