package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.RegionProvider;

/**
 * A region provider that carries its own image, so no screenshot is taken for it.
 */
public interface IBitmapProvider extends RegionProvider {
}
