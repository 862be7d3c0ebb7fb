/*
 * Finds a view by a Hamcrest matcher through the session's components provider. It reports that
 * view as one accessibility rectangle of the given type, with the view's size, placed at its
 * on-screen location moved up by the status bar height.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.AccessibilityRegionByRectangle;
import com.applitools.eyes.android.common.AccessibilityRegionType;
import com.applitools.eyes.android.common.IEyesBase;
import com.applitools.eyes.android.common.IGetAccessibilityRegion;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.core.IEyes;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matcher;

public class AccessibilityRegionBySelector implements IGetAccessibilityRegion {

    private Matcher matcher;
    private AccessibilityRegionType regionType;

    public AccessibilityRegionBySelector(Matcher matcher, AccessibilityRegionType regionType) {
        this.matcher = matcher;
        this.regionType = regionType;
    }
    @Override
    public List<AccessibilityRegionByRectangle> getRegions(IEyesBase eyes) {
        // The check path hands over its session. Any other IEyesBase throws ClassCastException
        // here.
        ViewAndLocation viewAndLocation = ((IEyes)eyes).getComponentsProvider().findView(matcher);
        // When no view matches, the result is null, not an empty list.
        if (viewAndLocation == null) return null;

        int statusBarHeight = ((IEyes)eyes).getComponentsProvider().getStatusBarHeight(viewAndLocation.getView().getContext());
        List<AccessibilityRegionByRectangle> regions = new ArrayList<>();
        // The arguments go in the order width, height, y, x. For example, a 200x80 view at screen
        // position (40, 300) under a 72-pixel status bar gives (200, 80, 228, 40).
        regions.add(new AccessibilityRegionByRectangle(
                viewAndLocation.getView().getWidth(), viewAndLocation.getView().getHeight(),
                viewAndLocation.getLocation()[1] - statusBarHeight, // on-screen top minus the status bar height
                viewAndLocation.getLocation()[0], regionType));
        return regions;
    }
}
