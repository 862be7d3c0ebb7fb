/*
 * Contract for a source that yields a list of regions plus one Padding.
 */
package com.applitools.eyes.android.common;

import com.applitools.eyes.android.espresso.fluent.Padding;

import java.util.List;

public interface GetRegion {
    List<Region> getRegions();

    Padding getPadding();
}
