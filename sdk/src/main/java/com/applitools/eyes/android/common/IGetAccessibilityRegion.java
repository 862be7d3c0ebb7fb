/*
 * Supplies accessibility regions as rectangles, given an Eyes instance for context.
 */
package com.applitools.eyes.android.common;

import java.util.List;

public interface IGetAccessibilityRegion {
    List<AccessibilityRegionByRectangle> getRegions(IEyesBase eyes);
}
