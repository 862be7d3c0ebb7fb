/*
 * Forwards every IDeviceUtils device query and screen capture, with its arguments unchanged, to
 * the matching static method of EspressoScreenUtils and returns that method's result. The class
 * holds no state, so its threading, waiting and failures all come from those static helpers.
 */
package com.applitools.eyes.android.espresso.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;

import java.io.IOException;

import org.hamcrest.Matcher;

class EspressoDeviceUtils implements IDeviceUtils {

    @Override
    public int[] getScreenSize() {
        return EspressoScreenUtils.getScreenSize();
    }

    @Override
    public DisplayMetrics getDisplayMetrics(Activity activity) {
        return EspressoScreenUtils.getDisplayMetrics(activity);
    }

    @Override
    public int[] getViewportSize() {
        // The height here leaves out the status bar, so it is smaller than the height from
        // getScreenSize by the status bar's height.
        return EspressoScreenUtils.getViewportSize();
    }

    @Override
    public Activity getCurrentActivity() {
        return EspressoScreenUtils.getCurrentActivity();
    }

    @Override
    public Activity getActivityFromViewContext(View view) {
        return EspressoScreenUtils.getActivityFromViewContext(view);
    }

    @Override
    public View findView(int id) {
        // For the id of a ScrollView or NestedScrollView the container's first child comes back,
        // and the result is null when no view has the id.
        return EspressoScreenUtils.findView(id);
    }

    @Override
    public View findView(Matcher matcher) {
        return EspressoScreenUtils.findView(matcher);
    }

    @Override
    public int getScreenHeight(Activity activity) {
        return EspressoScreenUtils.getScreenHeight(activity);
    }

    @Override
    public String getCurrentScreenName() {
        return EspressoScreenUtils.getCurrentScreenName();
    }

    @Override
    public String getAppName() {
        return EspressoScreenUtils.getAppName();
    }

    @Override
    public int getStatusBarHeight(Context context) {
        return EspressoScreenUtils.getStatusBarHeight(context);
    }

    @Override
    public int getAppBarHeight(Activity activity) {
        return EspressoScreenUtils.getAppBarHeight(activity);
    }

    @Override
    public View getDialogView() {
        // Null when no dialog window is showing, because the helper turns any lookup failure into
        // null.
        return EspressoScreenUtils.getDialogView();
    }

    @Override
    public Bitmap captureScreenshot(Activity activity, boolean isWithStatusBar, boolean isWithActionBar, boolean isIncludeAllLayers, boolean isHideCaret) throws IOException {
        // The four flags are passed on in the same order, and the returned bitmap can already hold
        // WebView and map content drawn over the capture.
        return EspressoScreenUtils.captureScreenshot(activity, isWithStatusBar, isWithActionBar, isIncludeAllLayers, isHideCaret);
    }

    @Override
    public int[] getViewPositionAndSize(View view) {
        return EspressoScreenUtils.getViewPositionAndSize(view);
    }

    @Override
    public Bitmap captureFrame(Activity activity, Region region, boolean isHideCaret) throws IOException {
        return EspressoScreenUtils.captureFrame(activity, region, isHideCaret);
    }

    @Override
    public void checkActivityForGoogleMaps(Activity activity, boolean isWithStatusBar, boolean isWithActionBar, Bitmap originalScreenshot) throws ObjectNotFoundException {
        // Draws the map snapshot into originalScreenshot in place, and can block the caller for up
        // to 30 seconds while the map loads.
        EspressoScreenUtils.checkActivityForGoogleMaps(activity, isWithStatusBar, isWithActionBar, originalScreenshot);
    }
}
