package com.applitools.eyes.android.espresso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.EyesRunner;
import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.IBatchCloser;
import com.applitools.eyes.android.common.ImageMatchSettings;
import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.config.IConfigurationSetter;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.components.support.SupportComponentsProvider;
import com.applitools.eyes.android.core.EmptyRegionProvider;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;
import com.applitools.eyes.android.espresso.exceptions.GoogleMapScreenshotTimeoutException;
import com.applitools.eyes.android.espresso.fluent.IEspressoCheckTarget;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.applitools.eyes.android.espresso.utils.LocationUtils;

import java.net.URI;

import org.hamcrest.Matcher;

/**
 * The main API gateway for the SDK
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class Eyes extends EyesBase implements IBatchCloser, IConfigurationProvider {
    // Default wait for a map screenshot: 15 * 1000 = 15,000 ms.
    public static final int GOOGLE_MAP_SCREENSHOT_TIMEOUT = 15 * 1000; // ms
    private EyesRunner eyesRunner;
    private Configuration configuration;
    private IComponentsProvider componentsProvider;
    private boolean stitchContent = false;

    public boolean shouldStitchContent() {
        return stitchContent;
    }

    // The configuration is created before this object registers as its own provider, so get() and
    // set() have a value once construction ends.
    public Eyes(URI serverUrl) {
        super(serverUrl);
        this.configuration = new Configuration();
        setConfigurationProvider(this);
        // At this point the field is still null, so every instance starts with a ClassicRunner.
        // The runner overload replaces it afterwards.
        if (eyesRunner == null) eyesRunner = new ClassicRunner();
    }

    public Eyes() {
        this(getDefaultServerUrl());
    }

    public Eyes(EyesRunner eyesRunner) {
        this(getDefaultServerUrl());
        // A null runner falls back to ClassicRunner, so close() and open() always have a runner.
        this.eyesRunner = (eyesRunner == null) ? new ClassicRunner() : eyesRunner;
    }

    @Override
    protected String getBaseAgentId() {
        return "eyes-espresso/" + "4.6.4";
    }

    public boolean isHideCaret() {
        return configuration.getHideCaret();
    }

    public void setHideCaret(boolean hideCaret) {
        if (configuration != null) configuration.setHideCaret(hideCaret);
    }

    @Override
    protected RectangleSize getViewportSize() {
        ensureComponentsProvider();
        RectangleSize size = configuration.getViewportSize();
        // An explicitly configured viewport wins. Only when none is set is the device queried.
        return (size == null) ? componentsProvider.getViewportSize() : size;
    }

    @Override
    protected void setViewportSize(RectangleSize size) {
        configuration.setViewportSize(size);
    }

    public void setForceFullPageScreenshot(boolean shouldForce) {
        configuration.setForceFullPageScreenshot(shouldForce);
    }

    public boolean getForceFullPageScreenshot() {
        return configuration.getForceFullPageScreenshot();
    }

    @Override
    public void open(String testName) {
        ensureComponentsProvider();
        String appActualName = componentsProvider.getAppName();
        // The app name comes from the components provider and is stored before delegating.
        // open(appName, testName, ...) then sets it again.
        getConfigurationProvider().set().setAppName(appActualName);
        open(appActualName, testName);
    }

    @Override
    public void open(String appName, String testName) {
        open(appName, testName, null);
    }

    @Override
    protected void open(String appName, String testName, RectangleSize viewportSize) {
        // A disabled instance changes no configuration and opens no session.
        if (getIsDisabled()) {
            mLogger.verbose("Ignored");
            return;
        }

        configuration.setAppName(appName);
        configuration.setTestName(testName);
        // A null size is resolved now, through the configured value or the device.
        configuration.setViewportSize((viewportSize == null) ? getViewportSize() : viewportSize);
        configuration.setSessionType(null); // default session type

        openBase();
        // Runs after openBase so the batch id is final. This instance is registered as the closer
        // for that batch.
        eyesRunner.addBatch(configuration.getBatch().getId(), this);
    }

    @Override
    public void addProperty(String name, String value) {
        mProperties.add(new Property(name, value));
    }

    @Override
    public void check(ICheckSettings checkSettings) {
        check(null, checkSettings);
    }

    // Dispatch order: an explicit region first, then Espresso targets (map, dialog, popup, then
    // view or matcher). Settings that are neither a region nor an IEspressoCheckTarget cause no
    // capture.
    @Override
    public void check(String name, ICheckSettings checkSettings) {
        ArgumentGuard.notNull(checkSettings, "checkSettings");
        ensureComponentsProvider();

        mLogger.verbose(String.format("check(\"%s\", checkSettings) - begin", name));

        // Throws ClassCastException if the settings do not implement ICheckSettingsInternal.
        ICheckSettingsInternal checkSettingsInternal = (ICheckSettingsInternal) checkSettings;
        final IEspressoCheckTarget ofWebTarget =
                checkSettings instanceof IEspressoCheckTarget ? (IEspressoCheckTarget) checkSettings : null;

        // getScreenshot reads this field while checkWindowBase runs. It is cleared again after the
        // target is checked.
        this.stitchContent = checkSettingsInternal.getStitchContent();

        // Saved so a per-check full-page override does not persist. It is restored after the
        // target branch completes.
        boolean originalForceFullPageScreenshot = getForceFullPageScreenshot();

        // Null means keep the configured value.
        if (checkSettingsInternal.getFullpageScreenshot() != null) {
            setForceFullPageScreenshot(checkSettingsInternal.getFullpageScreenshot());
        }

        final Region targetRegion = checkSettingsInternal.getTargetRegion();
        if (targetRegion != null) {

            checkWindowBase(new NoImageRegionProvider() {
                @Override
                public Region getRegion() {
                    return targetRegion;
                }

                @Override
                public Location getLocation() {
                    return LocationUtils.getLocation(targetRegion);
                }

            }, name, false, checkSettings);

        } else if (ofWebTarget != null) {
            if (ofWebTarget.isGoogleMap()) {
                // The target stores the negated flag, so it is inverted here.
                boolean isSupportMapFragment = !ofWebTarget.isNotSupportMap();
                // This map branch ignores the check settings other than the name, and uses the
                // default timeout.
                checkGoogleMapFragment(ofWebTarget.getId(), isSupportMapFragment, name, GOOGLE_MAP_SCREENSHOT_TIMEOUT);
            } else if (ofWebTarget.isDialogView()) {
                View dialogView = componentsProvider.getDialogView();

                // A missing dialog ends the check with only a log entry, not a failure.
                if (dialogView == null) {
                    mLogger.verbose("Dialog is not presented. Couldn't take the screenshot");
                    return;
                }

                checkWindowBase(
                        new ViewRegionProvider(dialogView, checkSettingsInternal.getHideCaret(), componentsProvider),
                        name, false, checkSettings);

            } else if (ofWebTarget.isPopupView()) {
                View popupView = componentsProvider.getPopupView();

                // A missing popup likewise ends the check with only a log entry.
                if (popupView == null) {
                    mLogger.verbose("Popup is not presented. Couldn't take the screenshot");
                    return;
                }

                checkWindowBase(
                        new ViewRegionProvider(popupView, checkSettingsInternal.getHideCaret(), componentsProvider),
                        name, false, checkSettings);
            } else {

                Matcher targetMatcher = ofWebTarget.getTargetMatcher();
                View targetView = ofWebTarget.getTargetView();
                ViewAndLocation viewAndLocation;
                // An explicit view takes precedence. The matcher is looked up only when no view
                // was given.
                if (targetView == null) {
                    if (targetMatcher != null) {
                        viewAndLocation = componentsProvider.findView(targetMatcher);
                        targetView = viewAndLocation.getView();
                    }
                }

                if (targetView != null) {
                    checkWindowBase(
                            new ViewRegionProvider(targetView, checkSettingsInternal.getHideCaret(), componentsProvider),
                            name, false, checkSettings);
                } else {
                    // With neither a view nor a matched view, the check goes ahead with the empty
                    // region provider.
                    checkWindowBase(
                            EmptyRegionProvider.INSTANCE,
                            name, false, checkSettings);
                }
            }
        }
        this.stitchContent = false;

        setForceFullPageScreenshot(originalForceFullPageScreenshot);

        mLogger.verbose("check - done!");
    }

    public void checkWindow() {
        checkWindow(null);
    }

    @SuppressLint("DefaultLocale")
    public void checkWindow(String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckWindow('%s'): Ignored", tag));
            return;
        }
        mLogger.log(String.format("CheckWindow('%s')", tag));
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
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", region, tag));
            return;
        }

        // Checked only after the disabled test, so a disabled instance accepts a null region.
        ArgumentGuard.notNull(region, "region");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", region, tag));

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
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", matcher, tag));
            return;
        }

        ArgumentGuard.notNull(matcher, "matcher");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", matcher, tag));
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
            mLogger.log(String.format("CheckElement(elementId, '%s'): Ignored", tag));
            return;
        }
        // Needed here because this method calls the provider directly rather than going through
        // check().
        ensureComponentsProvider();

        View element = componentsProvider.findView(elementId);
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
            mLogger.log(String.format("checkElement([%s], '%s'): Ignored", element, tag));
            return;
        }

        ArgumentGuard.notNull(element, "element");

        mLogger.verbose(String.format("checkElement([%s], '%s')", element, tag));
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
            mLogger.log(String.format("CheckWindowAllLayers('%s'): Ignored", tag));
            return;
        }

        mLogger.log(String.format("CheckWindowAllLayers('%s')", tag));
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
            mLogger.log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored", fragmentId, isSupportMapFragment, tag));
            return;
        }

        // Map checks bypass check(). Full-page and stitching settings play no part; the map image
        // is captured directly.
        mLogger.verbose(String.format("CheckGoogleMapFragment([%d], '%b', '%s')", fragmentId, isSupportMapFragment, tag));

        ensureComponentsProvider();

        Activity activity = componentsProvider.getCurrentActivity();
        final Bitmap screenshot = componentsProvider.getGoogleMapFragmentScreenshot(activity,
                fragmentId, isSupportMapFragment, screenshotTimeout);

        // A null bitmap is reported as a timeout, whatever the provider's reason was.
        if (screenshot == null) {
            throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
        }

        this.checkWindowBase(new DefaultRegionProvider() {
            @Override
            public byte[] getImage() {
                // The bitmap is encoded only when the region provider asks for the image.
                return ImageUtils.bitmapToBytes(screenshot);
            }

            @Override
            public Location getLocation() {
                // The image holds only the map, so it is given an empty location rather than an
                // on-screen position.
                return LocationUtils.empty();
            }
        }, tag, false, configuration.getHideCaret());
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
            mLogger.log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", googleMapViewId, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapView([%d], '%s')", googleMapViewId, tag));

        ensureComponentsProvider();

        Activity activity = componentsProvider.getCurrentActivity();
        final Bitmap screenshot = componentsProvider.getGoogleMapViewScreenshot(activity,
                googleMapViewId, screenshotTimeout);

        // Same as the fragment case: a null bitmap is reported as a timeout.
        if (screenshot == null) {
            throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
        }

        this.checkWindowBase(new DefaultRegionProvider() {
            @Override
            public byte[] getImage() {
                return ImageUtils.bitmapToBytes(screenshot);
            }

            @Override
            public Location getLocation() {
                return LocationUtils.empty();
            }
        }, tag, false, configuration.getHideCaret());
    }

    protected EyesScreenshot getScreenshot(boolean fully, boolean hideCaret) {
        mLogger.verbose("getScreenshot()");

        // Getting the screenshot provider for the current platform.
        boolean settingsForceFullPageScreenshot = getForceFullPageScreenshot();
        // Both flags are saved so the temporary override for a full capture can be undone.
        boolean settingsStitchContent = stitchContent;

        // A full capture disables forced full-page and stitching. For example, fully=true with
        // forced full-page still picks the viewport provider.
        if (fully) {
            setForceFullPageScreenshot(false);
            stitchContent = false;
        }

        ensureComponentsProvider();
        mLogger.log("Using " + componentsProvider.getClass().getSimpleName());

        ScreenshotProvider screenshotProvider;

        // A scrolling capture is chosen when either flag is set, and it uses the configured stitch
        // overlap.
        if (getForceFullPageScreenshot() || stitchContent) {
            mLogger.verbose("Full page screenshot requested");

            screenshotProvider = new ScrollingScreenshotProvider(fully, hideCaret, componentsProvider, mLogger, getStitchOverlap());
        } else {
            mLogger.verbose("Frame screenshot requested");

            screenshotProvider = new ViewportScreenshotProvider(fully, hideCaret, this.componentsProvider);
        }

        // Restored before the image is taken, so later checks see the caller's settings even if
        // capturing throws.
        setForceFullPageScreenshot(settingsForceFullPageScreenshot);
        stitchContent = settingsStitchContent;

        mLogger.verbose("Getting screenshot from ScreenshotProvider...");
        EyesScreenshot result = new BitmapScreenshot(mLogger, screenshotProvider.getImage());

        mLogger.verbose("Screenshot received...");
        return result;
    }

    @Override
    protected EyesScreenshot getScreenshot(byte[] image) {
        mLogger.verbose("getScreenshot(Bitmap)");
        return new BitmapScreenshot(mLogger, image);
    }

    @Override
    protected String getTitle() {
        ensureComponentsProvider();
        return componentsProvider.getCurrentScreenName();
    }

    @Override
    protected String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    @Override
    protected String getOsName() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    @Override
    protected String getApplicationNameFromPackage() {
        ensureComponentsProvider();
        return componentsProvider.getAppName();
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

    public void setProxy(ProxySettings proxySettings) {
        // Stored in both the configuration and the base class, so a later setConfiguration and the
        // base connection agree.
        if (configuration != null) configuration.setProxy(proxySettings);
        super.setProxy(proxySettings);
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
        // An existing provider gets the new features now. A provider created later takes them from
        // ensureComponentsProvider.
        if (this.componentsProvider != null) {
            this.componentsProvider.setFeatures(this.configuration.getFeatures());
        }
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

    public void setComponentsProvider(IComponentsProvider componentsProvider) {
        // The argument must not be null. The new provider receives this logger and the current
        // features.
        this.componentsProvider = componentsProvider;
        this.componentsProvider.setLogger(mLogger);
        this.componentsProvider.setFeatures(this.configuration.getFeatures());
    }

    public IComponentsProvider getComponentsProvider() {
        ensureComponentsProvider();
        return this.componentsProvider;
    }

    @Override
    public TestResults close(boolean throwEx) {
        TestResults results = null;
        // With throwEx false any failure is swallowed. The results then stay null, and that null
        // still reaches the runner.
        try {
            results = super.close(throwEx);
        } catch (Throwable e) {
            if (throwEx) {
                throw e;
            }
        }

        if (this.eyesRunner != null) {
            this.eyesRunner.aggregateResult(results);
        }

        return results;
    }

    @Override
    public void closeBatch(String batchId) {
        doCloseBatch(batchId);
    }

    private void ensureComponentsProvider() {
        // Lazy default provider, created on first use with the current logger and features.
        if (componentsProvider == null) {
            this.componentsProvider = new SupportComponentsProvider();
            componentsProvider.setLogger(mLogger);
            this.componentsProvider.setFeatures(configuration.getFeatures());
        }
    }

    @Override
    public IConfigurationProvider getConfigurationProvider() {
        return this;
    }

    @Override
    public int getStitchOverlap() {
        return configuration.getStitchOverlap();
    }

    @Override
    public void setStitchOverlap(int stitchOverlap) {
        configuration.setStitchOverlap(stitchOverlap);
    }
}
