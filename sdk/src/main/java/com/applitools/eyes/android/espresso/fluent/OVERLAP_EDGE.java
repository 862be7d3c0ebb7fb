/*
 * Names the two edges whose stitching overlap EspressoCheckSettings stores, indexed by ordinal.
 */
package com.applitools.eyes.android.espresso.fluent;

public enum OVERLAP_EDGE {
    TOP,
    BOTTOM
}
