/*
 * A GetRegion that finds a view by Hamcrest matcher through the components provider and returns a
 * one-element list with its padded bounds. For dialog or popup checks it uses the view's position
 * in its own window. Otherwise it uses the provider's location, lifted by the status bar height
 * unless content is drawn under the status bar.
 */
package com.applitools.eyes.android.espresso.regions;

import android.app.Activity;

import androidx.core.view.WindowInsetsCompat;

import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.espresso.fluent.EspressoCheckSettings;
import com.applitools.eyes.android.espresso.fluent.Padding;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matcher;

public class SimpleRegionBySelector implements GetRegion {

    private final Matcher mMatcher;
    private final Padding padding;
    private final boolean isWindowBased;
    private final IComponentsProvider mComponentsProvider;

    public SimpleRegionBySelector(EspressoCheckSettings checkSettings, IComponentsProvider componentsProvider,
                                  Matcher matcher, Padding padding){

        mMatcher = matcher;
        this.padding = padding;
        // Captured once here, so later changes to the check settings do not switch coordinate
        // modes for this instance.
        this.isWindowBased = checkSettings.isDialogView() || checkSettings.isPopupView();
        this.mComponentsProvider = componentsProvider;
    }

    public SimpleRegionBySelector(EspressoCheckSettings checkSettings, IComponentsProvider componentsProvider, Matcher matcher){
        this(checkSettings, componentsProvider, matcher, new Padding());
    }

    @Override
    public List<Region> getRegions() {
        mComponentsProvider.getLogger().verbose("SimpleRegionBySelector for matcher: "  + mMatcher.toString());
        ViewAndLocation viewAndLocation = mComponentsProvider.findView(mMatcher);
        // No match gives null rather than an empty list, so callers must check before iterating.
        if (viewAndLocation == null) {
            return null;
        }

        int statusBarHeight = 0;
        int statusBarHeightToRemove;
        if(isWindowBased){
            int[] location = new int[2];
            // getLocationInWindow fills [x, y] relative to the window the view is attached to.
            viewAndLocation.getView().getLocationInWindow(location);
            List<Region> value = new ArrayList<>();
            // The values passed are width, height, then y and x, each grown by the padding. For a
            // 100x40 view at window (10, 200) with padding 5 on every side, this gives 110, 50,
            // 195, 5.
            value.add(new Region(viewAndLocation.getView().getWidth() + padding.getLeft() + padding.getRight(),
                    viewAndLocation.getView().getHeight() + padding.getTop() + padding.getBottom(),
                    location[1] - padding.getTop(), location[0] - padding.getLeft()));
            return value;
        } else {
            Activity activity = mComponentsProvider.scanForActivity(viewAndLocation.getView().getContext());
            statusBarHeight = mComponentsProvider.getStatusBarHeight(activity);
            // If the status bar overlays content, nothing is subtracted; otherwise its full height
            // is. With y 300 and a 63-pixel bar, the top becomes 237 before padding.
            statusBarHeightToRemove = mComponentsProvider.isContentUnderBars(activity, WindowInsetsCompat.Type.statusBars())?
                    0:statusBarHeight;
            List<Region> value = new ArrayList<>();
            value.add(new Region(viewAndLocation.getView().getWidth() + padding.getLeft() + padding.getRight(),
                    viewAndLocation.getView().getHeight() + padding.getTop() + padding.getBottom(),
                    viewAndLocation.getLocation()[1] - statusBarHeightToRemove - padding.getTop(), viewAndLocation.getLocation()[0] - padding.getLeft()));
            return value;
        }

    }

    public Padding getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return "SimpleRegionBySelector{" +
                "mMatcher=" + mMatcher +
                ", padding=" + padding +
                ", isWindowBased=" + isWindowBased +
                ", mComponentsProvider=" + mComponentsProvider +
                '}';
    }
}
