/*
 * Captures the current activity's screen as a bitmap and returns it as a string encoded by
 * ImageUtils; Eyes uses this provider when neither full-page forcing nor content stitching is on.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;

import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.espresso.utils.DeviceUtilsFactory;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

class WindowScreenshotProvider implements ScreenshotProvider {

    /**
     * These defaults hold only after the no-argument constructor; the two-argument one overwrites
     * both.
     */
    private boolean includeAllLayers = false;
    private boolean hideCaret = true;

    public WindowScreenshotProvider() {
    }

    public WindowScreenshotProvider(boolean includeAllLayers, boolean hideCaret) {
        this.includeAllLayers = includeAllLayers;
        this.hideCaret = hideCaret;
    }

    @Override
    public String getImage() {

        Activity currentActivity = DeviceUtilsFactory.instance().getCurrentActivity();
        Bitmap screenshot = null;
        try {
            screenshot = DeviceUtilsFactory.instance().captureScreenshot(currentActivity, false, true,
                    includeAllLayers, hideCaret);
        } catch (Exception e) {
            // Any capture failure, checked or unchecked, is rethrown as one unchecked exception
            // that keeps the original cause.
            throw new RuntimeException("Unable to capture screenshot.", e);
        }

        return ImageUtils.bitmapToString(screenshot);
    }

}
