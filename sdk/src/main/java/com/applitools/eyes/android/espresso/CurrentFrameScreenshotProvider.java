package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;

import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

/**
 * Captures the current activity's viewport through the components provider and returns it as image
 * bytes. The layer and caret flags are fixed at construction and forwarded to each capture.
 */
class CurrentFrameScreenshotProvider implements ScreenshotProvider {

    /**
     * Boxed, so it may be null, and it is passed to the capture unchanged.
     */
    private final Boolean mIncludeAllLayers;

    private final boolean mHideCaret;

    private final IComponentsProvider mComponentsProvider;

    public CurrentFrameScreenshotProvider(Boolean includeAllLayers, boolean hideCaret, IComponentsProvider componentsProvider) {
        mIncludeAllLayers = includeAllLayers;
        mHideCaret = hideCaret;
        mComponentsProvider = componentsProvider;
    }

    @Override
    public byte[] getImage() {
        Activity activity = mComponentsProvider.getCurrentActivity();
        Bitmap bitmap;
        try {
            bitmap = mComponentsProvider.captureViewportScreenshot(activity, false, true, mIncludeAllLayers, mHideCaret);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to capture screenshot.");
        }

        return ImageUtils.bitmapToBytes(bitmap);
    }
}
