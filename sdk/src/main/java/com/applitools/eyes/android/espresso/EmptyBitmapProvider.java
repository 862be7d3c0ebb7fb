/*
 * Base region provider whose getImage ignores the screenshot passed in and returns null.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.RegionProvider;

abstract class EmptyBitmapProvider implements RegionProvider {
    public byte[] getImage(byte[] screenshotImage) {
        return null;
    }
}
