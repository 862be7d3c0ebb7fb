package com.applitools.eyes.android.common;

/**
 * a list of features which can be used in the "addExperimentalFeature" method
 */
public enum Feature {
    /**
     * feature name: PIXEL_COPY_SCREENSHOT
     *
     * this feature change the screenshot capture method to "pixel copy based" method.
     * this feature is supported only from "ScreenshotMode.PIXEL_COPY" screenshot mode
     *
     * @deprecated This feature has been deprecated, capture is implemented as pixel copy out of the box,
     * it doesn't affect any capture modes.
     */
    @Deprecated
    PIXEL_COPY_SCREENSHOT
}
