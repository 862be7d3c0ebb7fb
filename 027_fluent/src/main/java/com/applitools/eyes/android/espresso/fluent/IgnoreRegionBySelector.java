/*
 * Resolves an ignore region by finding a view with a Hamcrest matcher when the region is
 * requested, then turning that view's position and size into a Region.
 */
package com.applitools.eyes.android.espresso.fluent;

import android.view.View;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.fluent.GetRegion;
import com.applitools.eyes.android.espresso.utils.DeviceUtilsFactory;

import org.hamcrest.Matcher;

public class IgnoreRegionBySelector implements GetRegion {

    private Matcher viewMatcher;

    public IgnoreRegionBySelector(Matcher viewMatcher) {
        this.viewMatcher = viewMatcher;
    }


    @Override
    public Region getRegion(EyesBase eyesBase) {
        View view = DeviceUtilsFactory.instance().findView(viewMatcher);
        // If no view matches, null is returned instead of a Region.
        if (view == null) {
            return null;
        }

        // The returned array lists position before size: x, y, width, height. Region takes
        // width, height, top, left.
        int[] posAndSize = DeviceUtilsFactory.instance().getViewPositionAndSize(view);
        int x = posAndSize[0];
        int y = posAndSize[1];
        int w = posAndSize[2];
        int h = posAndSize[3];
        // For example, x=10, y=20, w=100, h=50 gives Region(100, 50, 20, 10).
        return new Region(w, h, y, x);
    }
}
