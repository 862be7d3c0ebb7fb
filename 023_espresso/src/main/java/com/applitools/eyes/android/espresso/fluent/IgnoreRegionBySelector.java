/*
 * Finds the view matching a Hamcrest matcher through the Eyes components provider and returns its
 * bounds as a one-element region list, or null when no view matches.
 */
package com.applitools.eyes.android.espresso.fluent;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.fluent.GetRegion;
import com.applitools.eyes.android.espresso.Eyes;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matcher;

public class IgnoreRegionBySelector implements GetRegion {

    private Matcher matcher;

    public IgnoreRegionBySelector(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public List<Region> getRegions(EyesBase eyesBase) {
        // The EyesBase passed in must be an Eyes, or the cast throws ClassCastException.
        ViewAndLocation viewAndLocation = ((Eyes) eyesBase).getComponentsProvider().findView(matcher);
        if (viewAndLocation == null) {
            return null;
        }

        int statusBarHeight = ((Eyes) eyesBase).getComponentsProvider().getStatusBarHeight(viewAndLocation.getView().getContext());
        List<Region> regions = new ArrayList<>();
        // The top is shifted up by the status bar height: a view at y 300 under a 63-pixel status
        // bar gives top 237, while location[0] is used unchanged as left.
        regions.add(new Region(viewAndLocation.getView().getWidth(),
                viewAndLocation.getView().getHeight(),
                viewAndLocation.getLocation()[1] - statusBarHeight,
                viewAndLocation.getLocation()[0]));
        return regions;
    }

}
