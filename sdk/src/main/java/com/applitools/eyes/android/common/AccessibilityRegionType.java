/*
 * Lists the kinds of content an accessibility region can be classed as.
 */
package com.applitools.eyes.android.common;

public enum AccessibilityRegionType {
    IgnoreContrast,
    RegularText,
    LargeText,
    BoldText,
    GraphicalObject
}
