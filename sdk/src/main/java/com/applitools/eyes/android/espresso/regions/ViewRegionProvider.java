/*
 * A RegionProvider for one View. getRegion gives a built region only in narrow cases and
 * Region.EMPTY otherwise. getImage returns PNG-style bytes either by rendering the view through
 * the components provider or by cropping a full screenshot passed in. getLocation delegates to
 * LocationUtils.
 */
package com.applitools.eyes.android.espresso.regions;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.RegionProvider;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.applitools.eyes.android.espresso.utils.LocationUtils;
import com.applitools.eyes.android.espresso.utils.RegionUtils;

public class ViewRegionProvider implements RegionProvider {

    private View mView;
    private boolean hideCaret;
    private  IComponentsProvider mComponentsProvider;
    private boolean fully;
    private int stitchOverlap;
    private final ScreenshotMode mScreenshotMode;

    public ViewRegionProvider(View view, boolean hideCaret, IComponentsProvider componentsProvider,
                              boolean fully, int stitchOverlap, ScreenshotMode screenshotMode){
        mView = view;
        this.hideCaret = hideCaret;
        mComponentsProvider = componentsProvider;
        this.fully = fully;
        this.stitchOverlap = stitchOverlap;
        this.mScreenshotMode = screenshotMode;
    }

    @Override
    public Region getRegion() {
        // && binds tighter than ||, so a WebView always gets a built region. Other views get one
        // only in SCREEN_CAPTURE mode on API 26 or later for a non-full check.
        if (mScreenshotMode == ScreenshotMode.SCREEN_CAPTURE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !fully
                || mView instanceof WebView){
            return RegionUtils.buildRegion(mView,mComponentsProvider);
        }
        return Region.EMPTY;
    }

    @Override
    public byte[] getImage(byte[] screenshotImage) {
        mComponentsProvider.getLogger().verbose("getting image");
        // WebView images are not supported.
        if(mView instanceof WebView){
            return null;
        }
        // Without a screenshot to crop from, the view is rendered directly.
        if (screenshotImage == null) {
            mComponentsProvider.getLogger().verbose("screenshotImage is null");
            return ImageUtils.bitmapToBytes(mComponentsProvider.getBitmapFromView(mView, hideCaret, fully, stitchOverlap, mScreenshotMode));
        }
        Region region = mComponentsProvider.getViewRegion(mView, fully);
        // Cropping happens only when the provider's region is taller than the view itself. A full
        // check giving a 2400-pixel region for an 800-pixel view is cropped; an 800-pixel region
        // is rendered.
        if (region.getHeight() <= mView.getHeight()) {
            mComponentsProvider.getLogger().verbose("Region height is smaller than element height");
            return ImageUtils.bitmapToBytes(mComponentsProvider.getBitmapFromView(mView, hideCaret, fully, stitchOverlap, mScreenshotMode));
        }
        mComponentsProvider.getLogger().verbose("Crop region from full page screenshot");
        Bitmap screenshotBitmap = ImageUtils.bytesToBitmap(screenshotImage);
        // The region must lie inside the decoded screenshot, or Bitmap.createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screenshotBitmap, region.getLeft(), region.getTop(), region.getWidth(), region.getHeight());
        return ImageUtils.bitmapToBytes(bitmap);
    }

    @Override
    public  Location getLocation() {
        return LocationUtils.getLocation(mView, mComponentsProvider);
    }
}
