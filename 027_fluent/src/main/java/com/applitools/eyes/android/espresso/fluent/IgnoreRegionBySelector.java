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
        // No view matching the selector yields null instead of a region.
        if (view == null) {
            return null;
        }

        // The returned array lists size before position: indices 0 and 1 become width and height,
        // indices 2 and 3 become x and y, reordered for Region.
        int[] posAndSize = DeviceUtilsFactory.instance().getViewPositionAndSize(view);
        int x = posAndSize[2];
        int y = posAndSize[3];
        int w = posAndSize[0];
        int h = posAndSize[1];
        return new Region(x, y, w, h);
    }
}
