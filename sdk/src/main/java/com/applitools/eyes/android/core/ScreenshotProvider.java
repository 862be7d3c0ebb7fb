package com.applitools.eyes.android.core;

/**
 * Captures the screen as PNG bytes.
 */
public interface ScreenshotProvider {
    byte[] getImage();
}
