/*
 * Exposes the read side of a configuration, so code that only inspects settings can be handed this
 * type instead of Configuration. Configuration implements it; there the match level, caret,
 * displacement, accessibility and pattern getters read from getDefaultMatchSettings rather than
 * from fields of their own.
 */
package com.applitools.eyes.android.common.config;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.AccessibilitySettings;
import com.applitools.eyes.android.common.BatchInfo;
import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.ImageMatchSettings;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.SessionType;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

/**
 * The read view of a configuration: one getter for each property of IConfigurationSetter.
 */
public interface IConfigurationGetter {
    boolean getSaveNewTests();

    boolean getSaveFailedTests();

    /**
     * Configuration checks this for null with ArgumentGuard when it is set.
     */
    ImageMatchSettings getDefaultMatchSettings();

    int getMatchTimeout();

    String getHostApp();

    String getHostOS();

    int getStitchOverlap();

    BatchInfo getBatch();

    String getBranchName();

    String getAgentId();

    String getParentBranchName();

    String getBaselineBranchName();

    String getBaselineEnvName();

    String getEnvironmentName();

    /**
     * Null when not set.
     */
    Boolean getSaveDiffs();

    String getAppName();

    String getTestName();

    RectangleSize getViewportSize();

    SessionType getSessionType();

    boolean getSendDom();

    /**
     * Read from the match settings; not the same flag as getHideCaret.
     */
    boolean getIgnoreCaret();

    String getApiKey();

    /**
     * Null when not set.
     */
    URI getServerUrl();

    AbstractProxySettings getProxy();

    /**
     * Changes when the default match settings are given a new object, since Configuration reads it
     * from there.
     */
    MatchLevel getMatchLevel();

    boolean getIgnoreDisplacements();

    boolean getHideCaret();

    AccessibilitySettings getAccessibilityValidation();

    boolean getEnablePatterns();

    boolean getForceFullPageScreenshot();

    /**
     * Never null.
     */
    List<Feature> getFeatures();

    /**
     * Configuration returns its default mode rather than null, since its setter falls back to it.
     */
    ScreenshotMode getScreenshotMode();

    /**
     * Configuration returns the object it was given, not a copy, so changing that object changes
     * the setting.
     */
    Calendar getGitMergeBaseTimestamp();

    boolean getNMLScreenshotProvider();

    /**
     * Never null.
     */
    List<Property> getProperties();

    /**
     * Never null.
     */
    LazyLoadOptions getLazyLoadOptions();
}
