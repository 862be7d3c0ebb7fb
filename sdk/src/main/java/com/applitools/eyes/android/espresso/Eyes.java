package com.applitools.eyes.android.espresso;

import android.annotation.SuppressLint;
import android.view.View;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.EyesRunner;
import com.applitools.eyes.android.common.IEyesBase;
import com.applitools.eyes.android.common.ImageMatchSettings;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.config.IConfigurationSetter;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.IEyes;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.visualgrid.VisualGridRunner;

import java.net.URI;

import org.hamcrest.Matcher;

/**
 * The main API gateway for the SDK
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class Eyes implements IEyesBase, IConfigurationProvider {
    // Default wait for a map screenshot: 15 * 1000 = 15,000 ms.
    public static final int GOOGLE_MAP_SCREENSHOT_TIMEOUT = 15 * 1000; // ms
    private EyesRunner eyesRunner;
    private Configuration configuration;
    /**
     * The test that does the work: VisualGridEyes with a VisualGridRunner, EspressoEyes otherwise.
     */
    private final IEyes eyes;

    public boolean shouldStitchContent() {
        return eyes instanceof EspressoEyes && ((EspressoEyes) eyes).shouldStitchContent();
    }

    public Eyes(URI serverUrl) {
        this(serverUrl, null);
    }

    public Eyes() {
        this(EyesBase.getDefaultServerUrl());
    }

    public Eyes(EyesRunner eyesRunner) {
        this(EyesBase.getDefaultServerUrl(), eyesRunner);
    }

    // The configuration is created before the test that reads it through get() and set().
    private Eyes(URI serverUrl, EyesRunner eyesRunner) {
        this.configuration = new Configuration();
        // A null runner falls back to ClassicRunner, so close() and open() always have a runner.
        this.eyesRunner = (eyesRunner == null) ? new ClassicRunner() : eyesRunner;
        if (this.eyesRunner instanceof VisualGridRunner) {
            this.eyes = new VisualGridEyes((VisualGridRunner) this.eyesRunner, this);
        } else {
            ClassicRunner classicRunner = this.eyesRunner instanceof ClassicRunner
                    ? (ClassicRunner) this.eyesRunner : new ClassicRunner();
            this.eyes = new EspressoEyes(this, serverUrl, classicRunner);
        }
        this.eyes.onConfigurationUpdated();
    }

    /**
     * The classic test, for what only the classic runner does.
     */
    private EspressoEyes classicEyes(String what) {
        if (!(eyes instanceof EspressoEyes)) {
            throw new EyesException(what + " is only supported with ClassicRunner");
        }
        return (EspressoEyes) eyes;
    }

    public boolean isHideCaret() {
        return configuration.getHideCaret();
    }

    public void setHideCaret(boolean hideCaret) {
        if (configuration != null) configuration.setHideCaret(hideCaret);
    }

    protected void setViewportSize(RectangleSize size) {
        configuration.setViewportSize(size);
    }

    public void setForceFullPageScreenshot(boolean shouldForce) {
        configuration.setForceFullPageScreenshot(shouldForce);
    }

    public boolean getForceFullPageScreenshot() {
        return configuration.getForceFullPageScreenshot();
    }

    public void open(String testName) {
        String appActualName = getComponentsProvider().getAppName();
        // The app name comes from the components provider and is stored before delegating.
        // open(appName, testName, ...) then sets it again.
        getConfigurationProvider().set().setAppName(appActualName);
        open(appActualName, testName);
    }

    public void open(String appName, String testName) {
        open(appName, testName, null);
    }

    public void open(String appName, String testName, RectangleSize viewportSize) {
        // A disabled instance changes no configuration and opens no session.
        if (getIsDisabled()) {
            getLogger().verbose("Ignored");
            return;
        }

        configuration.setAppName(appName);
        configuration.setTestName(testName);
        // A null size is resolved by the test, through the configured value or the device. The
        // test registers its batch with the runner.
        eyes.open(viewportSize, null);
    }

    @Override
    public void addProperty(String name, String value) {
        eyes.addProperty(name, value);
    }

    public void check(ICheckSettings checkSettings) {
        check(null, checkSettings);
    }

    // The test dispatches the check: an explicit region first, then Espresso targets (map, dialog,
    // popup, then view or matcher).
    public void check(String name, ICheckSettings checkSettings) {
        ArgumentGuard.notNull(checkSettings, "checkSettings");
        if (getIsDisabled()) {
            getLogger().log(String.format("check('%s'): Ignored", name));
            return;
        }
        eyes.check(name, checkSettings);
    }

    public void checkWindow() {
        checkWindow(null);
    }

    @SuppressLint("DefaultLocale")
    public void checkWindow(String tag) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckWindow('%s'): Ignored", tag));
            return;
        }
        getLogger().log(String.format("CheckWindow('%s')", tag));
        // Window checks take the caret setting from the configuration, not from any earlier check
        // settings.
        check(tag, Target.window().withName(tag).hideCaret(configuration.getHideCaret()));
    }

    public void checkRegion(Region region) {
        checkRegion(region, null);
    }

    /**
     * Takes a snapshot of the region of the screen.
     *
     * @param region The region to capture.
     * @param tag An optional tag to be associated with the snapshot.
     */
    @SuppressLint("DefaultLocale")
    public void checkRegion(Region region, String tag) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckRegion([%s], '%s'): Ignored", region, tag));
            return;
        }

        // Checked only after the disabled test, so a disabled instance accepts a null region.
        ArgumentGuard.notNull(region, "region");

        getLogger().verbose(String.format("CheckRegion([%s], '%s')", region, tag));

        check(tag, Target.region(region)
                .withName(tag)
                .hideCaret(configuration.getHideCaret()));
    }

    /**
     * Takes a snapshot of a screen region specified by a selector.
     *
     * @param matcher    The selector specifying the region to check.
     * @param tag An optional tag to be associated with the snapshot.
     */
    public void checkRegion(Matcher matcher, String tag) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckRegion([%s], '%s'): Ignored", matcher, tag));
            return;
        }

        ArgumentGuard.notNull(matcher, "matcher");

        getLogger().verbose(String.format("CheckRegion([%s], '%s')", matcher, tag));
        check(tag, Target.region(matcher).hideCaret(configuration.getHideCaret()));
    }

    /**
     * Takes a snapshot of a screen region specified by a selector.
     *
     * @param matcher The selector specifying the region to check.
     */
    public void checkRegion(final Matcher matcher) {
        checkRegion(matcher, null);
    }

    /**
     * Takes a snapshot of the element with the given id.
     *
     * @param elementId    id of element.
     * @param tag An optional tag to be associated with the snapshot.
     */
    public void checkElement(int elementId, String tag) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckElement(elementId, '%s'): Ignored", tag));
            return;
        }
        if (eyes instanceof EspressoEyes) {
            ((EspressoEyes) eyes).checkElement(elementId, tag);
            return;
        }

        View element = getComponentsProvider().findView(elementId);
        // If the id lookup gives null, the overload below rejects it.
        checkElement(element, tag);
    }

    /**
     * Takes a snapshot of the element with the given id.
     *
     * @param elementId id of element.
     */
    public void checkElement(final int elementId) {
        checkElement(elementId, null);
    }

    /**
     * Takes a snapshot of the given element.
     *
     * @param element    element.
     * @param tag An optional tag to be associated with the snapshot.
     */
    protected void checkElement(View element, String tag) {
        if (getIsDisabled()) {
            getLogger().log(String.format("checkElement([%s], '%s'): Ignored", element, tag));
            return;
        }

        ArgumentGuard.notNull(element, "element");

        getLogger().verbose(String.format("checkElement([%s], '%s')", element, tag));
        check(tag, Target.region(element).withName(tag).hideCaret(configuration.getHideCaret()));
    }

    public void checkWindowAllLayers() {
        checkWindowAllLayers(null);
    }

    /**
     * Takes a snapshot of all layers of the active window of the app under test and matches it with
     * the expected output.
     */
    public void checkWindowAllLayers(String tag) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckWindowAllLayers('%s'): Ignored", tag));
            return;
        }

        getLogger().log(String.format("CheckWindowAllLayers('%s')", tag));
        check(tag, Target.window().includeAllLayers().hideCaret(configuration.getHideCaret()));
    }

    /**
     * Checks a screenshot of a Google Map fragment.
     *
     * @param fragmentId        id of GoogleMapFragment
     * @param isSupportMapFragment isSupportMapFragment
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, GOOGLE_MAP_SCREENSHOT_TIMEOUT);
    }

    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, long screenshotTimeout) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, screenshotTimeout);
    }

    /**
     * Checks a screenshot of a Google Map fragment.
     *
     * @param fragmentId        id of GoogleMapFragment
     * @param isSupportMapFragment isSupportMapFragment
     * @param tag               tag
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, tag, GOOGLE_MAP_SCREENSHOT_TIMEOUT);
    }

    /**
     * Checks a screenshot of a Google Map fragment.
     *
     * @param fragmentId        id of GoogleMapFragment
     * @param isSupportMapFragment isSupportMapFragment
     * @param tag               tag
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag, final long screenshotTimeout) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored", fragmentId, isSupportMapFragment, tag));
            return;
        }

        // Map checks bypass check(). Full-page and stitching settings play no part; the map image
        // is captured directly.
        classicEyes("checkGoogleMapFragment").checkGoogleMapFragment(fragmentId, isSupportMapFragment, tag, screenshotTimeout);
    }

    public void checkGoogleMapView(int googleMapViewId) {
        checkGoogleMapView(googleMapViewId, null, GOOGLE_MAP_SCREENSHOT_TIMEOUT);
    }

    public void checkGoogleMapView(int googleMapViewId, long screenshotTimeout) {
        checkGoogleMapView(googleMapViewId, null, screenshotTimeout);
    }

    public void checkGoogleMapView(int googleMapViewId, String tag) {
        checkGoogleMapView(googleMapViewId, tag, GOOGLE_MAP_SCREENSHOT_TIMEOUT);
    }

    @SuppressLint("DefaultLocale")
    public void checkGoogleMapView(int googleMapViewId, String tag, long screenshotTimeout) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", googleMapViewId, tag));
            return;
        }

        classicEyes("checkGoogleMapView").checkGoogleMapView(googleMapViewId, tag, screenshotTimeout);
    }

    /************ Configuration methods ************/

    public void setAgentId(String agentId) {
        configuration.setAgentId(agentId);
    }

    public String getAgentId() {
        return configuration.getAgentId();
    }

    public boolean getIgnoreCaret() {
        return configuration.getIgnoreCaret();
    }

    public void setIgnoreCaret(boolean ignoreCaret) {
        configuration.setIgnoreCaret(ignoreCaret);
    }

    public void setAppName(String appName) {
        configuration.setAppName(appName);
    }

    public String getAppName() {
        return configuration.getAppName();
    }

    public void setSaveDiffs(Boolean saveDiffs) {
        configuration.setSaveDiffs(saveDiffs);
    }

    public Boolean getSaveDiffs() {
        return configuration.getSaveDiffs();
    }

    public void setMatchLevel(MatchLevel matchLevel) {
        configuration.setMatchLevel(matchLevel);
    }

    public MatchLevel getMatchLevel() {
        return configuration.getMatchLevel();
    }

    public void setDefaultMatchSettings(ImageMatchSettings defaultMatchSettings) {
        ArgumentGuard.notNull(defaultMatchSettings, "defaultMatchSettings");
        configuration.setDefaultMatchSettings(defaultMatchSettings);
    }

    public ImageMatchSettings getDefaultMatchSettings() {
        return configuration.getDefaultMatchSettings();
    }

    public void setSaveNewTests(boolean saveNewTests) {
        configuration.setSaveNewTests(saveNewTests);
    }

    public boolean getSaveNewTests() {
        return configuration.getSaveNewTests();
    }

    public void setSaveFailedTests(boolean saveFailedTests) {
        configuration.setSaveFailedTests(saveFailedTests);
    }

    public boolean getSaveFailedTests() {
        return configuration.getSaveFailedTests();
    }

    public void setMatchTimeout(int timeout) {
        configuration.setMatchTimeout(timeout);
    }

    public int getMatchTimeout() {
        return configuration.getMatchTimeout();
    }

    public void setBranchName(String branchName) {
        configuration.setBranchName(branchName);
    }

    public String getBranchName() {
        return configuration.getBranchName();
    }

    public void setParentBranchName(String parentBranchName) {
        configuration.setParentBranchName(parentBranchName);
    }

    public String getParentBranchName() {
        return configuration.getParentBranchName();
    }

    public void setBaselineBranchName(String baselineBranchName) {
        configuration.setBaselineBranchName(baselineBranchName);
    }

    public String getBaselineBranchName() {
        return configuration.getBaselineBranchName();
    }

    @Deprecated
    public void setBaselineName(String baselineName) {
        // Alias kept for the environment-name setting.
        setBaselineEnvName(baselineName);
    }

    @Deprecated
    public String getBaselineName() {
        return getBaselineEnvName();
    }

    public void setBaselineEnvName(String baselineEnvName) {
        configuration.setBaselineEnvName(baselineEnvName);
    }

    public String getBaselineEnvName() {
        return configuration.getBaselineEnvName();
    }

    public void setProxy(AbstractProxySettings proxySettings) {
        // Stored in both the configuration and the test, so a later setConfiguration and the
        // connection agree.
        if (configuration != null) configuration.setProxy(proxySettings);
        eyes.proxy(proxySettings);
    }

    /**
     * Allows to configure the SDK
     *
     * @return Configuration instance
     */
    public Configuration getConfiguration() {
        // Returns a new Configuration built from the current one. Edits to it take effect only
        // after being passed to setConfiguration.
        return new Configuration(configuration);
    }

    /**
     * Allows to configure the SDK
     */
    public void setConfiguration(Configuration configuration) {
        ArgumentGuard.notNull(configuration, "configuration");
        // API key, server URL and proxy are applied to the base only when set. Null values keep
        // the current ones there.
        String apiKeyToApply = configuration.getApiKey();
        if (apiKeyToApply != null) {
            setApiKey(apiKeyToApply);
        }
        URI serverUrlToApply = configuration.getServerUrl();
        if (serverUrlToApply != null) {
            setServerUrl(serverUrlToApply);
        }
        AbstractProxySettings proxySettings = configuration.getProxy();
        if (proxySettings != null) {
            setProxy(proxySettings);
        }
        // Holds a new Configuration built from the argument rather than the argument itself. All
        // other fields are replaced wholesale.
        this.configuration = new Configuration(configuration);
        // The test and its components provider read the new configuration from now on.
        eyes.onConfigurationUpdated();
    }

    @Override
    public IConfigurationGetter get() {
        // Unlike getConfiguration, get() and set() expose the live configuration, so changes
        // through them apply immediately.
        return configuration;
    }

    @Override
    public IConfigurationSetter set() {
        return configuration;
    }

    public IComponentsProvider getComponentsProvider() {
        return eyes.getComponentsProvider();
    }

    public TestResults close() {
        return close(true);
    }

    /**
     * Ends the test. With the classic runner the results come back, and with throwEx a new, failed
     * or unresolved test throws; with the Visual Grid runner they come from the runner's
     * getAllTestResults, and null is returned here.
     */
    public TestResults close(boolean throwEx) {
        if (getIsDisabled()) {
            getLogger().verbose("close(): Ignored");
            return null;
        }
        if (eyes instanceof EspressoEyes) {
            return ((EspressoEyes) eyes).close(throwEx);
        }
        ((VisualGridEyes) eyes).closeAsync();
        return null;
    }

    /**
     * Ends a test that is still open as aborted.
     */
    public TestResults abortIfNotClosed() {
        if (eyes instanceof EspressoEyes) {
            return ((EspressoEyes) eyes).abortIfNotClosed();
        }
        ((VisualGridEyes) eyes).abortAsync();
        return null;
    }

    public IConfigurationProvider getConfigurationProvider() {
        return this;
    }

    public int getStitchOverlap() {
        return configuration.getStitchOverlap();
    }

    public void setStitchOverlap(int stitchOverlap) {
        configuration.setStitchOverlap(stitchOverlap);
    }

    public void setSaveDebugScreenshots(boolean saveDebugScreenshots) {
        eyes.setSaveDebugScreenshots(saveDebugScreenshots);
    }

    @Override
    public void setApiKey(String apiKey) {
        eyes.setApiKey(apiKey);
    }

    @Override
    public String getApiKey() {
        return eyes.getApiKey();
    }

    @Override
    public void setServerUrl(URI serverUrl) {
        eyes.setServerUrl(serverUrl);
    }

    @Override
    public URI getServerUrl() {
        return eyes.getServerUrl();
    }

    @Override
    public Logger getLogger() {
        return eyes.getLogger();
    }

    @Override
    public boolean getIsDisabled() {
        return eyes.getIsDisabled();
    }

    @Override
    public void setIsDisabled(boolean isDisabled) {
        eyes.setIsDisabled(isDisabled);
    }

    @Override
    public void setLogHandler(LogHandler logHandler) {
        eyes.setLogHandler(logHandler);
    }

    @Override
    public LogHandler getLogHandler() {
        return eyes.getLogHandler();
    }
}
