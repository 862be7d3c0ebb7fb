package com.applitools.eyes.android.core.fluent;

import com.applitools.eyes.android.common.FloatingMatchSettings;
import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.IGetAccessibilityRegion;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Region;

/**
 * What the session reads from the check settings.
 */
public interface ICheckSettingsInternal {

    String getName();

    Region getTargetRegion();

    boolean getStitchContent();

    /**
     * Null when the check leaves the configured full-page setting as it is.
     */
    Boolean getFullpageScreenshot();

    boolean getHideCaret();

    Boolean getIncludeAllLayers();

    /**
     * Null when the check uses the configured match level.
     */
    MatchLevel getMatchLevel();

    GetRegion[] getIgnoreRegions();

    GetRegion[] getLayoutRegions();

    GetRegion[] getStrictRegions();

    GetRegion[] getContentRegions();

    FloatingMatchSettings[] getFloatingRegions();

    IGetAccessibilityRegion[] getAccessibilityRegions();
}
