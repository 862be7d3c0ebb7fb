/*
 * Supplies one view as a check region in one of two forms. With the pixel-copy screenshot feature
 * on API level O (26) or later, or for any WebView, getRegion builds the view's region and
 * getImage returns null; otherwise getRegion returns Region.EMPTY and getImage renders the view
 * itself to a bitmap through the components provider, honoring hideCaret. getLocation reports the
 * view's location in both cases.
 */
package com.applitools.eyes.android.espresso;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.core.RegionProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.applitools.eyes.android.espresso.utils.LocationUtils;
import com.applitools.eyes.android.espresso.utils.RegionUtils;

public class ViewRegionProvider implements RegionProvider {

    private View view;
    private boolean hideCaret;
    private IComponentsProvider componentsProvider;

    public ViewRegionProvider(View view, boolean hideCaret, IComponentsProvider componentsProvider) {
        this.view = view;
        this.hideCaret = hideCaret;
        this.componentsProvider = componentsProvider;
    }

    @Override
    public Region getRegion() {
        // The same test guards getImage; keeping the two identical keeps the region and image
        // branches mutually exclusive.
        if ((componentsProvider.getFeatures().contains(Feature.PIXEL_COPY_SCREENSHOT) &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || view instanceof WebView) {
            return RegionUtils.buildRegion(view, componentsProvider);
        }
        return Region.EMPTY;
    }

    @Override
    public byte[] getImage() {
        if ((componentsProvider.getFeatures().contains(Feature.PIXEL_COPY_SCREENSHOT) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  || view instanceof WebView) {
            return null;
        }
        //noinspection ConstantConditions
        return ImageUtils.bitmapToBytes(componentsProvider.getBitmapFromView(view, hideCaret));
    }

    @Override
    public Location getLocation() {
        return LocationUtils.getLocation(view, componentsProvider);
    }

}
