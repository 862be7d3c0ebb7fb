/*
 * Captures only the visible screen of the current activity as bytes through the components
 * provider's viewport capture, applying the configured status and navigation bar hiding;
 * ScrollingScreenshotProvider falls back to the same call when nothing needs scrolling.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;

import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

class ViewportScreenshotProvider implements ScreenshotProvider {

    private boolean hideStatusBar;
    private boolean hideNavigationBar;
    private IComponentsProvider componentsProvider;

    public ViewportScreenshotProvider(boolean hideStatusBar, boolean hideNavigationBar, IComponentsProvider componentsProvider) {
        this.hideStatusBar = hideStatusBar;
        this.hideNavigationBar = hideNavigationBar;
        this.componentsProvider = componentsProvider;
    }

    @Override
    public byte[] getImage() {
        Activity activity = componentsProvider.getCurrentActivity();
        Bitmap bitmapScreenshot;

        try {
            bitmapScreenshot = componentsProvider.captureViewportScreenshot(activity, false, true, hideStatusBar, hideNavigationBar);
        } catch (Exception e) {
            // Any capture failure is rethrown unchecked with the original cause attached.
            throw new RuntimeException("Unable to capture screenshot.", e);
        }
        return ImageUtils.bitmapToBytes(bitmapScreenshot);
    }

}
