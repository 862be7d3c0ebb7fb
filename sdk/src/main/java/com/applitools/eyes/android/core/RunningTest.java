package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.AccessibilityRegionByRectangle;
import com.applitools.eyes.android.common.AppEnvironment;
import com.applitools.eyes.android.common.AppOutput;
import com.applitools.eyes.android.common.BatchInfo;
import com.applitools.eyes.android.common.EyesRunner;
import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.FloatingMatchSettings;
import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.IBatchCloser;
import com.applitools.eyes.android.common.IEyesBase;
import com.applitools.eyes.android.common.IGetAccessibilityRegion;
import com.applitools.eyes.android.common.ImageMatchSettings;
import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.MatchResult;
import com.applitools.eyes.android.common.MatchWindowData;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.RegionProvider;
import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.common.SessionStartInfo;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.logging.ApplitoolsLogEvent;
import com.applitools.eyes.android.common.network.RestClient;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.core.debug.DebugScreenshotsProvider;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One classic test session: open, one match per check, close. Subclasses capture the screen and
 * describe the device through the hooks below.
 */
public abstract class RunningTest implements IEyesBase, IBatchCloser {

    protected Logger mLogger;
    protected List<Property> mProperties = new ArrayList<>();
    protected EyesRunner eyesRunner;
    protected DebugScreenshotsProvider debugScreenshotsProvider = new DebugScreenshotsProvider();

    private final RestClient restClient;
    private final CloseEventTelemetry telemetry = new CloseEventTelemetry();
    private IConfigurationProvider configurationProvider;
    private RunningSession runningSession;
    private boolean isDisabled;

    public RunningTest(URI serverUrl, EyesRunner eyesRunner) {
        mLogger = new Logger();
        this.eyesRunner = eyesRunner;
        restClient = new RestClient(serverUrl != null ? serverUrl : EyesBase.getDefaultServerUrl(), mLogger);
    }

    protected abstract RectangleSize getViewportSize();

    protected abstract EyesScreenshot getScreenshot(Boolean includeAllLayers, boolean hideCaret);

    protected abstract EyesScreenshot getScreenshot(byte[] image);

    protected abstract String getTitle();

    protected abstract String getDeviceModel();

    protected abstract String getOsName();

    protected abstract String getApplicationNameFromPackage();

    protected abstract String getParentBranchBaselineSavedBefore();

    protected abstract String getDefaultDebugScreenshotPath();

    protected abstract String getBaseAgentId();

    public void setConfigurationProvider(IConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    public IConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public boolean getIsDisabled() {
        return isDisabled;
    }

    @Override
    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    @Override
    public void setApiKey(String apiKey) {
        restClient.setApiKey(apiKey);
    }

    @Override
    public String getApiKey() {
        return restClient.getApiKey();
    }

    @Override
    public void setServerUrl(URI serverUrl) {
        restClient.setServerUrl(serverUrl != null ? serverUrl : EyesBase.getDefaultServerUrl());
    }

    @Override
    public URI getServerUrl() {
        return restClient.getServerUrl();
    }

    @Override
    public void setLogHandler(LogHandler logHandler) {
        mLogger.setLogHandler(logHandler);
    }

    @Override
    public LogHandler getLogHandler() {
        return mLogger.getLogHandler();
    }

    public void setProxy(AbstractProxySettings proxySettings) {
        restClient.setProxySettings(proxySettings);
    }

    public boolean getIsOpen() {
        return runningSession != null;
    }

    /**
     * Saving on: the images of each check go to the default debug folder; off: nothing is saved.
     */
    public void setSaveDebugScreenshots(boolean saveDebugScreenshots) {
        debugScreenshotsProvider.setPath(saveDebugScreenshots ? getDefaultDebugScreenshotPath() : null);
    }

    @Override
    public void closeBatch(String batchId) {
        restClient.closeBatch(batchId);
    }

    /**
     * Starts the session on the server with what the configuration and the device say.
     */
    protected void openBase() {
        if (isDisabled) {
            mLogger.verbose("openBase(): Ignored");
            return;
        }
        ArgumentGuard.isValidState(runningSession == null, "A test is already running");

        IConfigurationGetter config = configurationProvider.get();
        ArgumentGuard.notNullOrEmpty(config.getTestName(), "testName");
        if (config.getBatch() == null) {
            configurationProvider.set().setBatch(new BatchInfo());
        }
        telemetry.onOpen();

        String agentId = getBaseAgentId();
        restClient.setAgentId(agentId);

        AppEnvironment environment = new AppEnvironment(
                config.getHostOS() != null ? config.getHostOS() : getOsName(),
                config.getHostApp(),
                config.getViewportSize());
        environment.setDeviceInfo(getDeviceModel());

        List<Property> properties = new ArrayList<>(config.getProperties());
        properties.addAll(mProperties);

        SessionStartInfo sessionStartInfo = new SessionStartInfo(agentId, config.getSessionType(),
                config.getAppName(), null, config.getTestName(), config.getBatch(),
                config.getBaselineEnvName(), environment, config.getDefaultMatchSettings(),
                config.getBranchName(), config.getParentBranchName(), config.getBaselineBranchName(),
                config.getSaveDiffs(), properties, getParentBranchBaselineSavedBefore());

        mLogger.log(String.format("Opening test '%s' of '%s' at %s", config.getTestName(), config.getAppName(), getServerUrl()));
        runningSession = restClient.startSession(sessionStartInfo);
        mLogger.log("Session started: " + runningSession.getUrl() + (runningSession.getIsNewSession() ? " (new test)" : ""));
    }

    protected MatchResult checkWindowBase(RegionProvider regionProvider, String tag, boolean ignoreMismatch, boolean hideCaret) {
        return checkWindowBase(regionProvider, tag, ignoreMismatch, null, hideCaret, null);
    }

    protected MatchResult checkWindowBase(RegionProvider regionProvider, String tag, boolean ignoreMismatch, ICheckSettings checkSettings) {
        ICheckSettingsInternal checkSettingsInternal = (ICheckSettingsInternal) checkSettings;
        return checkWindowBase(regionProvider, tag, ignoreMismatch, checkSettingsInternal,
                checkSettingsInternal.getHideCaret(), checkSettingsInternal.getIncludeAllLayers());
    }

    /**
     * Captures the checkpoint, cuts it to the provider's region, and matches it with the match
     * settings of this check. The provider's own image wins; a bitmap provider needs no
     * screenshot at all.
     */
    private MatchResult checkWindowBase(RegionProvider regionProvider, String tag, boolean ignoreMismatch,
                                        ICheckSettingsInternal checkSettings, boolean hideCaret, Boolean includeAllLayers) {
        if (isDisabled) {
            mLogger.verbose(String.format("checkWindowBase('%s'): Ignored", tag));
            return null;
        }
        ArgumentGuard.isValidState(runningSession != null, "Eyes not open");
        ArgumentGuard.notNull(regionProvider, "regionProvider");

        byte[] image;
        if (regionProvider instanceof IBitmapProvider) {
            image = getScreenshot(regionProvider.getImage(null)).getImage();
        } else {
            EyesScreenshot screenshot = getScreenshot(includeAllLayers, hideCaret);
            image = regionProvider.getImage(screenshot.getImage());
            if (image == null) {
                Region region = regionProvider.getRegion();
                image = (region == null || region.isEmpty())
                        ? screenshot.getImage()
                        : screenshot.getSubScreenshot(region).getImage();
            }
        }
        if (image == null) {
            throw new EyesException("No image to check for '" + tag + "'");
        }
        debugScreenshotsProvider.save(image, "check_" + (tag != null ? tag : "window"));

        ImageMatchSettings matchSettings = buildMatchSettings(checkSettings, regionProvider.getLocation());
        AppOutput appOutput = new AppOutput(getTitle(), image);
        MatchWindowData matchWindowData = new MatchWindowData(appOutput, tag, ignoreMismatch,
                new MatchWindowData.Options(tag, false, ignoreMismatch, false, false, false, matchSettings, null, null));

        MatchResult matchResult = restClient.matchWindow(runningSession, matchWindowData);
        telemetry.markCheckPerformed();
        mLogger.verbose(String.format("checkWindowBase('%s'): %s", tag, matchResult));
        return matchResult;
    }

    /**
     * The configured match settings with this check's match level and regions, the regions moved
     * from screen coordinates to those of the checked image.
     */
    private ImageMatchSettings buildMatchSettings(ICheckSettingsInternal checkSettings, Location location) {
        ImageMatchSettings configured = configurationProvider.get().getDefaultMatchSettings();
        ImageMatchSettings matchSettings = configured != null ? new ImageMatchSettings(configured) : new ImageMatchSettings();
        if (checkSettings == null) {
            return matchSettings;
        }
        if (checkSettings.getMatchLevel() != null) {
            matchSettings.setMatchLevel(checkSettings.getMatchLevel());
        }
        int dx = location != null ? location.getX() : 0;
        int dy = location != null ? location.getY() : 0;
        matchSettings.setIgnoreRegions(toImageRegions(checkSettings.getIgnoreRegions(), dx, dy));
        matchSettings.setLayoutRegions(toImageRegions(checkSettings.getLayoutRegions(), dx, dy));
        matchSettings.setStrictRegions(toImageRegions(checkSettings.getStrictRegions(), dx, dy));
        matchSettings.setContentRegions(toImageRegions(checkSettings.getContentRegions(), dx, dy));

        List<FloatingMatchSettings> floatingRegions = new ArrayList<>();
        for (FloatingMatchSettings floating : checkSettings.getFloatingRegions()) {
            floatingRegions.add(new FloatingMatchSettings(
                    new Region(floating.getWidth(), floating.getHeight(), floating.getTop() - dy, floating.getLeft() - dx),
                    floating.getMaxUpOffset(), floating.getMaxDownOffset(), floating.getMaxLeftOffset(), floating.getMaxRightOffset()));
        }
        matchSettings.setFloatingRegions(floatingRegions);

        List<AccessibilityRegionByRectangle> accessibilityRegions = new ArrayList<>();
        for (IGetAccessibilityRegion getRegion : checkSettings.getAccessibilityRegions()) {
            List<AccessibilityRegionByRectangle> regions = getRegion.getRegions(this);
            if (regions == null) {
                continue;
            }
            for (AccessibilityRegionByRectangle region : regions) {
                accessibilityRegions.add(new AccessibilityRegionByRectangle(region.getWidth(), region.getHeight(),
                        region.getTop() - dy, region.getLeft() - dx, region.getType()));
            }
        }
        matchSettings.setAccessibilityRegions(accessibilityRegions);
        return matchSettings;
    }

    private List<Region> toImageRegions(GetRegion[] getRegions, int dx, int dy) {
        List<Region> result = new ArrayList<>();
        for (GetRegion getRegion : getRegions) {
            List<Region> regions = getRegion.getRegions();
            // A selector that matches no view gives null: it adds no region.
            if (regions == null) {
                continue;
            }
            for (Region region : regions) {
                result.add(new Region(region.getWidth(), region.getHeight(), region.getTop() - dy, region.getLeft() - dx));
            }
        }
        return result;
    }

    /**
     * Ends the session. A new test is saved only with saveNewTests, a test with differences only
     * with saveFailedTests.
     */
    public TestResults close(boolean throwEx) {
        if (isDisabled) {
            mLogger.verbose("close(): Ignored");
            return null;
        }
        ArgumentGuard.isValidState(runningSession != null, "Eyes not open");

        RunningSession session = runningSession;
        runningSession = null;
        IConfigurationGetter config = configurationProvider.get();
        boolean save = session.getIsNewSession() ? config.getSaveNewTests() : config.getSaveFailedTests();

        mLogger.verbose(String.format("close(): saving the baseline: %b", save));
        TestResults results = restClient.stopSession(session, false, save);

        ApplitoolsLogEvent event = new ApplitoolsLogEvent();
        telemetry.applyTo(event);
        mLogger.verbose("Close event: " + event);

        EyesBase.logSessionResultsAndThrowException(mLogger, throwEx, results);
        return results;
    }

    /**
     * Ends a session that is still open as aborted; does nothing when none is open.
     */
    public TestResults abortIfNotClosed() {
        if (isDisabled || runningSession == null) {
            return null;
        }
        RunningSession session = runningSession;
        runningSession = null;
        mLogger.log("Aborting the test");
        return restClient.stopSession(session, true, false);
    }
}
