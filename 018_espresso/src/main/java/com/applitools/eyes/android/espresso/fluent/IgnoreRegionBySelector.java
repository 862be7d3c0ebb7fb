/*
 * Turns a Hamcrest view matcher into an ignore region for a fluent check. It finds the matching
 * view through the Eyes components provider and returns one region built from the view's width,
 * its height, its y minus the status bar height, and its x. If no view matches, it returns null
 * rather than an empty list.
 */
package com.applitools.eyes.android.espresso.fluent;

import android.app.Activity;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.fluent.GetRegion;
import com.applitools.eyes.android.espresso.Eyes;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matcher;

/**
 * Used for ignoring a region in the image by selector in Fluent API.
 */
public class IgnoreRegionBySelector implements GetRegion {

    private Matcher selector;

    public IgnoreRegionBySelector(Matcher selector) {
        this.selector = selector;
    }

    @Override
    public List<Region> getRegions(EyesBase eyesBase) {

        // The EyesBase passed in is cast to Eyes, so any other EyesBase subclass fails here with
        // ClassCastException.
        ViewAndLocation viewAndLocation = ((Eyes) eyesBase).getComponentsProvider().findView(selector);
        if (viewAndLocation == null) {
            return null;
        }

        Activity activity = ((Eyes) eyesBase).getComponentsProvider().scanForActivity(viewAndLocation.getView().getContext());
        int statusBarHeight = ((Eyes) eyesBase).getComponentsProvider().getStatusBarHeight(activity);
        List<Region> regions = new ArrayList<>();
        regions.add(new Region(viewAndLocation.getView().getWidth(), viewAndLocation.getView().getHeight(),  viewAndLocation.getLocation()[1] - statusBarHeight, viewAndLocation.getLocation()[0]));
        return regions;
    }
}
