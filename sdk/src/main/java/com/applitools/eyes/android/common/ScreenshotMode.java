package com.applitools.eyes.android.common;

/**
 * The mechanism used to capture screenshots.
 */
public enum ScreenshotMode {
    DEFAULT,        // Default mode - Based on process bitmaps
    PIXEL_COPY,     // New mode - Based on PixelCopy.
    SCREEN_CAPTURE  // New mode - based on MediaProjection.
}
