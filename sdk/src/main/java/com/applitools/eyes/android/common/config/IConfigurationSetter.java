/*
 * Declares the write side of the configuration. Each setter returns an IConfigurationSetter, so
 * values can be set in one chained expression, such as setAppName, then setTestName, then
 * setBatch. The settings cover match behaviour, branch and environment names, server and proxy
 * details, test identity and screenshot capture options. addProperty alone returns nothing.
 */
package com.applitools.eyes.android.common.config;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.AccessibilitySettings;
import com.applitools.eyes.android.common.BatchInfo;
import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.ImageMatchSettings;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.SessionType;

import java.util.Calendar;

public interface IConfigurationSetter {
    IConfigurationSetter setSaveNewTests(boolean saveNewTests);

    IConfigurationSetter setSaveFailedTests(boolean saveFailedTests);

    IConfigurationSetter setDefaultMatchSettings(ImageMatchSettings defaultMatchSettings);

    IConfigurationSetter setMatchTimeout(int matchTimeout);

    IConfigurationSetter setHostApp(String hostApp);

    IConfigurationSetter setHostOS(String hostOS);

    IConfigurationSetter setStitchOverlap(int stitchOverlap);

    IConfigurationSetter setBatch(BatchInfo batch);

    IConfigurationSetter setBranchName(String branchName);

    IConfigurationSetter setAgentId(String agentId);

    IConfigurationSetter setParentBranchName(String parentBranchName);

    IConfigurationSetter setBaselineBranchName(String baselineBranchName);

    IConfigurationSetter setBaselineEnvName(String baselineEnvName);

    IConfigurationSetter setEnvironmentName(String environmentName);

    /**
     * Takes a boxed Boolean, unlike the primitive flag setters, so a caller can pass null as well
     * as true or false.
     */
    IConfigurationSetter setSaveDiffs(Boolean saveDiffs);

    IConfigurationSetter setAppName(String appName);

    IConfigurationSetter setTestName(String testName);

    IConfigurationSetter setViewportSize(RectangleSize viewportSize);

    IConfigurationSetter setSessionType(SessionType sessionType);

    IConfigurationSetter setSendDom(boolean sendDom);

    IConfigurationSetter setIgnoreCaret(boolean ignoreCaret);

    IConfigurationSetter setApiKey(String apiKey);

    IConfigurationSetter setServerUrl(String serverUrl);

    IConfigurationSetter setProxy(AbstractProxySettings proxy);

    IConfigurationSetter setMatchLevel(MatchLevel matchLevel);

    IConfigurationSetter setIgnoreDisplacements(boolean ignoreDisplacements);

    IConfigurationSetter setHideCaret(boolean hideCaret);

    IConfigurationSetter setAccessibilityValidation(AccessibilitySettings accessibilityValidation);

    IConfigurationSetter setEnablePatterns(boolean enablePatterns);

    IConfigurationSetter setForceFullPageScreenshot(boolean forceFullPageScreenshot);

    /**
     * Varargs parameter, so callers may pass zero, one or several features, or an existing array.
     */
    IConfigurationSetter setFeatures(Feature... features);
    
    IConfigurationSetter setScreenshotMode(ScreenshotMode screenshotMode);

    IConfigurationSetter setGitMergeBaseTimestamp(Calendar gitMergeBaseTimestamp);

    IConfigurationSetter setNMLScreenshotProvider(boolean nmlScreenshotProvider);

    /**
     * Returns void, unlike every setter here, so it cannot sit inside a chain and must be its own
     * statement.
     */
    void addProperty(Property property);
}
