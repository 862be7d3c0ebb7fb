/*
 * Runs Espresso visual checks by turning check settings into an image or region provider and
 * passing it to the base class's checkWindowBase. check sets per-check state first: the stitch
 * flag, the scroll root view and the force-full-page configuration value. It resets all three when
 * it finishes. getScreenshot reads that state while checkWindowBase runs, to choose between a
 * full-page and a current-frame capture. open registers the test with the runner under its batch
 * id, and close passes the results to the runner for aggregation.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.DensitySettings;
import com.applitools.eyes.android.common.EmptyRegionProvider;
import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.components.androidx.AndroidXComponentsProvider;
import com.applitools.eyes.android.core.IEspressoEyes;
import com.applitools.eyes.android.core.RunningTest;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;
import com.applitools.eyes.android.espresso.exceptions.GoogleMapScreenshotTimeoutException;
import com.applitools.eyes.android.espresso.fluent.EspressoCheckSettings;
import com.applitools.eyes.android.espresso.fluent.IEspressoCheckTarget;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.regions.RegionProviderFactory;
import com.applitools.eyes.android.espresso.regions.SimpleRegionBySelector;
import com.applitools.eyes.android.espresso.regions.SimpleRegionBySelectorHolder;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.applitools.eyes.android.espresso.utils.LocationUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matcher;

public class EspressoEyes extends RunningTest implements IEspressoEyes {

    /**
     * Set by check from the settings, read by getScreenshot, and reset to false at the end of
     * check.
     */
    private boolean shouldStitchContent = false;

    private final IComponentsProvider componentsProvider;

    private final IConfigurationProvider configurationProvider;

    /**
     * Only set during check, passed to the full-page provider, and cleared afterwards.
     */
    private View scrollRootElement;

    public EspressoEyes(IConfigurationProvider configurationProvider, URI serverUrl, ClassicRunner eyesRunner) {
        super(serverUrl, eyesRunner);
        this.componentsProvider = new AndroidXComponentsProvider(mLogger);
        this.configurationProvider = configurationProvider;
        setConfigurationProvider(configurationProvider);
    }

    @Override
    public boolean shouldStitchContent() {
        return shouldStitchContent;
    }

    @Override
    protected RectangleSize getViewportSize() {
        // A configured viewport size wins. Only when none is set is the live one asked for. Any
        // failure then becomes an EyesException without its cause.
        RectangleSize size = null;
        size = this.configurationProvider.get().getViewportSize();
        if (size == null) {
            try {
                size = componentsProvider.getViewportSize();
            } catch (Exception e) {
                throw new EyesException("Please verify activity is launched or provide ViewPortSize");
            }
        }

        return size;
    }

    @Override
    protected EyesScreenshot getScreenshot(Boolean includeAllLayers, boolean hideCaret) {
        getLogger().verbose("getScreenshot()");

        // Both values are saved so the temporary overrides below can be undone before the capture.
        boolean tmpForceFullPage = configurationProvider.get().getForceFullPageScreenshot();
        boolean tmpStitchContent = shouldStitchContent;

        // A true includeAllLayers clears both flags, so the test below always picks the
        // current-frame provider. Null or false leave them as check set them.
        if (includeAllLayers != null && includeAllLayers) {
            configurationProvider.set().setForceFullPageScreenshot(false);
            shouldStitchContent = false;
        }

        ScreenshotProvider imageProvider;

        getLogger().log("Using " + componentsProvider.getClass().getSimpleName());

        if (configurationProvider.get().getForceFullPageScreenshot() || shouldStitchContent) {
            getLogger().verbose("Full page screenshot requested");
            imageProvider = new FullPageScreenshotProvider(
                    includeAllLayers, hideCaret,
                    componentsProvider,
                    mLogger,
                    configurationProvider.get().getStitchOverlap(),
                    debugScreenshotsProvider,
                    scrollRootElement);
        } else {
            getLogger().verbose("Frame screenshot requested");
            imageProvider = new CurrentFrameScreenshotProvider(
                    includeAllLayers, hideCaret,
                    componentsProvider);
        }

        // restore value
        configurationProvider.set().setForceFullPageScreenshot(tmpForceFullPage);
        // Restoring here, before getImage, is harmless because the provider is already chosen. The
        // flags only decide which class captures.
        shouldStitchContent = tmpStitchContent;

        getLogger().verbose("Getting screenshot from ScreenshotProvider...");

        // The actual capture happens here, in whichever provider was chosen.
        EyesScreenshot result = new EyesImageScreenshot(getLogger(), imageProvider.getImage());

        getLogger().verbose("Screenshot received...");

        return result;
    }

    @Override
    protected EyesScreenshot getScreenshot(byte[] image) {
        getLogger().verbose("getScreenshot(Bitmap)");
        // Wraps bytes that were already given, with no capture.
        return new EyesImageScreenshot(getLogger(), image);
    }

    @Override
    protected String getTitle() {
        return componentsProvider.getCurrentScreenName();
    }

    @Override
    protected String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    protected String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    @Override
    protected String getApplicationNameFromPackage() {
        return componentsProvider.getAppName();
    }

    @Override
    protected String getParentBranchBaselineSavedBefore() {
        return componentsProvider.getParentBranchBaselineSavedBefore();
    }

    @Override
    protected String getDefaultDebugScreenshotPath() {
        // Uses the public Downloads directory plus a "testScreenshots_" folder name suffixed with
        // a timestamp.
        String rootDirectoryPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        return rootDirectoryPath + File.separator + "testScreenshots_" +
                debugScreenshotsProvider.getFormattedTimeStamp();
    }

    public String getBaseAgentId() {
        return configurationProvider.get().getAgentId();
    }

    @Override
    public void addProperty(String name, String value) {
        mProperties.add(new Property(name, value));
    }

    @Override
    public void open(RectangleSize viewportSize,
                     String parentBranchBaselineSavedBefore) {

        // A disabled instance changes no configuration and registers no batch.
        if (getIsDisabled()) {
            getLogger().verbose("Ignored");
            return;
        }

        // The app name falls back to the one read from the package only when none is configured.
        if (configurationProvider.get().getAppName() == null) {
            configurationProvider.set().setAppName(getAppName());
        }

        // An explicit size wins. Otherwise getViewportSize may throw when no activity is running
        // and no size is configured.
        configurationProvider.set().setViewportSize(
                viewportSize != null ? viewportSize : getViewportSize());
        configurationProvider.set().setSessionType(null);
        openBase();

        // Registration comes after openBase and uses the configured batch's id.
        eyesRunner.addBatch(
                configurationProvider.get().getBatch().getId(),
                this);
    }

    @Override
    public TestResults close(boolean throwEx) {
        TestResults results = null;

        // When throwEx is false, any Throwable is swallowed. results then stays null, and that
        // null is still passed to aggregateResult and returned.
        try {
            results = super.close(throwEx);
        } catch (Throwable e) {
            if (throwEx)
                throw e;
        }

        if (eyesRunner != null) {
            eyesRunner.aggregateResult(results);
        }

        return results;
    }

    @Override
    public void check(String name, ICheckSettings checkSettings) {
        ArgumentGuard.notNull(checkSettings, "checkSettings");
        getLogger().verbose(String.format("check(\"%s\", checkSettings) - begin", name));
        if (checkSettings instanceof EspressoCheckSettings) {
            // Matcher-based region holders are turned into selector regions on a copy, and the
            // rest of the method works with that copy.
            checkSettings = withSelectorRegions((EspressoCheckSettings) checkSettings);
        }
        // Settings that do not implement ICheckSettingsInternal fail here with a
        // ClassCastException.
        ICheckSettingsInternal checkSettingsInternal = (ICheckSettingsInternal) checkSettings;

        IEspressoCheckTarget checkTarget = null;
        if (checkSettings instanceof IEspressoCheckTarget) {
            checkTarget = (IEspressoCheckTarget) checkSettings;
        }

        // A name set on the settings overrides the name argument.
        if (checkSettingsInternal.getName() != null) {
            name = checkSettingsInternal.getName();
        }

        if (checkSettingsInternal instanceof EspressoCheckSettings) {
            getLogger().verbose(checkSettingsInternal.toString());
        }

        // A bitmap target skips screenshots entirely. It returns before any stitch, full-page or
        // scroll-root state is changed, so nothing needs restoring.
        if (checkTarget != null && checkTarget.isBitmap()) {
            checkWindowBase(new BitmapProvider(checkTarget.getBitmap(), checkSettingsInternal.getTargetRegion()), name, false, checkSettings);
            getLogger().verbose("check - done!");
            return;
        }

        if (checkSettings instanceof EspressoCheckSettings) {
            // Density and dpi from the display are stored on the settings for this check.
            DisplayMetrics displayMetrics = componentsProvider.getDisplayMetrics();
            ((EspressoCheckSettings) checkSettings).setDensitySettings(
                    new DensitySettings(displayMetrics.density, displayMetrics.xdpi, displayMetrics.ydpi));
        }

        // Read by getScreenshot while checkWindowBase runs.
        shouldStitchContent = checkSettingsInternal.getStitchContent();

        // Saved for the restore at the end. A null full-page setting below keeps the configured
        // value.
        boolean tmpForceFullPage = configurationProvider.get().getForceFullPageScreenshot();

        if (checkSettingsInternal.getFullpageScreenshot() != null) {
            configurationProvider.set().setForceFullPageScreenshot(
                    checkSettingsInternal.getFullpageScreenshot());
        }

        final Region targetRegion = checkSettingsInternal.getTargetRegion();

        // The scroll root comes from an explicit view first, then the view with the given ID, then
        // the first view the matcher finds.
        if (checkTarget != null && checkTarget.hasScrollRootElement()) {
            scrollRootElement = checkTarget.getScrollRootElement();
            if(scrollRootElement == null) {
                if(checkTarget.getScrollRootElementId() != null) {
                    getLogger().verbose("Get scrollRootElement with ID: " + checkTarget.getScrollRootElementId());
                    scrollRootElement = getComponentsProvider()
                            .findView(checkTarget.getScrollRootElementId().intValue());
                } else if(checkTarget.getScrollRootElementMatcher() != null) {
                    getLogger().verbose("Get scrollRootElement with Matcher: " + checkTarget.getScrollRootElementMatcher());
                    scrollRootElement = getComponentsProvider()
                            .findView(checkTarget.getScrollRootElementMatcher()).getView();
                }
            }
        }

        // The flag picks the factory-built provider or the anonymous EmptyBitmapProvider for a
        // target region, and it is passed on to the view region providers.
        boolean isNML = configurationProvider.get().getNMLScreenshotProvider();
        // A target region takes priority over every target kind. With neither a region nor an
        // Espresso target, no check is made, though state is still restored.
        if (targetRegion != null) {
            checkWindowBase(isNML
                    ? RegionProviderFactory.createEmptyBitmapProvider(targetRegion, LocationUtils.getLocation(targetRegion), true)
                    : new EmptyBitmapProvider() {
                        @Override
                        public Region getRegion() {
                            return targetRegion;
                        }

                        @Override
                        public Location getLocation() {
                            return LocationUtils.getLocation(targetRegion);
                        }
                    }, name, false, checkSettings);
        } else if (checkTarget != null) {
            if (checkTarget.isGoogleMap()) {
                // The fragment is treated as a support fragment unless the target says otherwise,
                // and the timeout is the shared Eyes constant.
                checkGoogleMapFragment(checkTarget.getId(), !checkTarget.isNotSupportMap(), name, Eyes.GOOGLE_MAP_SCREENSHOT_TIMEOUT);
            } else if (checkTarget.isDialogView()) {
                View dialogView = componentsProvider.getDialogView();
                // With no dialog no check is made; the settings are still restored below.
                if (dialogView == null) {
                    getLogger().verbose("Dialog is not presented. Couldn't take the screenshot");
                } else {
                    // Dialogs and popups are checked without stitching and with zero overlap,
                    // whatever the current full-page settings.
                    checkWindowBase(
                            RegionProviderFactory.createViewRegionProvider(
                                    dialogView,
                                    ((ICheckSettingsInternal) checkSettings).getHideCaret(),
                                    componentsProvider,
                                    false, 0, configurationProvider.get().getScreenshotMode(), isNML), name, false, checkSettings);
                }
            } else if (checkTarget.isPopupView()) {
                // As with dialogs, a missing popup only logs, and no check is made.
                View popupView = componentsProvider.getPopupView();
                if (popupView == null) {
                    getLogger().verbose("Popup is not presented. Couldn't take the screenshot");
                } else {
                    checkWindowBase(
                            RegionProviderFactory.createViewRegionProvider(
                                    popupView,
                                    ((ICheckSettingsInternal) checkSettings).getHideCaret(),
                                    componentsProvider,
                                    false, 0, configurationProvider.get().getScreenshotMode(), isNML), name, false, checkSettings);
                }
            } else {
                Matcher<View> targetMatcher = checkTarget.getTargetMatcher();
                // An explicit view takes priority. The matcher is used only when no view is set.
                View targetElement = checkTarget.getTargetView();

                if (targetElement == null && targetMatcher != null) {
                    getLogger().verbose("Target matcher presented. Get target element by matcher.");
                    // if targetElement not set but targetMatcher in CheckSettings not null then search
                    // view using targetMatcher
                    ViewAndLocation found = componentsProvider.findView(targetMatcher);
                    targetElement = found != null ? found.getView() : null;
                }

                if (targetElement != null) {
                    // The fourth argument is true when either full-page or stitching is on for
                    // this check, and the configured overlap goes with it.
                    checkWindowBase(RegionProviderFactory.createViewRegionProvider(targetElement, ((ICheckSettingsInternal) checkSettings).getHideCaret(),
                            componentsProvider,
                            configurationProvider.get().getForceFullPageScreenshot() || shouldStitchContent,
                            configurationProvider.get().getStitchOverlap(),
                            configurationProvider.get().getScreenshotMode(), isNML), name, false, checkSettings);
                } else {
                    // The check still runs when no view is found, but with the empty region
                    // provider instead of a view region.
                    checkWindowBase(EmptyRegionProvider.INSTANCE, name, false, checkSettings);
                }
            }
        }

        // restore
        shouldStitchContent = false;
        // The stitch flag goes back to false rather than to a saved value, and full page goes back
        // to the value saved before the overrides.
        configurationProvider.set().setForceFullPageScreenshot(tmpForceFullPage);
        scrollRootElement = null;
        // end - restore

        getLogger().verbose("check - done!");
    }

    /**
     * A copy of the settings in which the Matcher-based region holders stand as regions found by
     * their selectors at check time; Compose holders are left to the screenshotprovider path.
     */
    private EspressoCheckSettings withSelectorRegions(EspressoCheckSettings checkSettings) {
        // Each of the four region lists on the copy is rebuilt from the original's holders.
        // Ignore-color holders become content regions. For example, three ignore holders with one
        // semantics holder among them give two ignore regions.
        EspressoCheckSettings resolved = checkSettings.clone();
        resolved.setIgnore(toSelectorRegions(checkSettings, checkSettings.getIgnoreRegionHolders()));
        resolved.setLayout(toSelectorRegions(checkSettings, checkSettings.getLayoutRegionHolders()));
        resolved.setStrict(toSelectorRegions(checkSettings, checkSettings.getStrictRegionHolders()));
        resolved.setContent(toSelectorRegions(checkSettings, checkSettings.getIgnoreColorsRegionHolders()));
        return resolved;
    }

    /**
     * Semantics holders are skipped. Every other holder becomes a selector region carrying its
     * matcher and padding, in list order. An empty list gives an empty result.
     */
    private List<GetRegion> toSelectorRegions(EspressoCheckSettings checkSettings, List<SimpleRegionBySelectorHolder> holders) {
        List<GetRegion> regions = new ArrayList<>();
        for (SimpleRegionBySelectorHolder holder : holders) {
            if (!holder.isSemantics()) {
                regions.add(new SimpleRegionBySelector(checkSettings, componentsProvider, holder.getMatcher(), holder.getPadding()));
            }
        }
        return regions;
    }

    @Override
    public void proxy(AbstractProxySettings proxySettings) {
        super.setProxy(proxySettings);
    }

    @Override
    public void onConfigurationUpdated() {
        // componentsProvider is null until the constructor assigns it, so a call that arrives
        // earlier is skipped.
        if (componentsProvider != null) {
            componentsProvider.setConfigurationProvider(configurationProvider);
        }
    }

    /**
     * A disabled instance only logs. A null bitmap from the capture is treated as a timeout and
     * thrown before any check begins.
     */
    public void checkGoogleMapView(int mapViewResId, String name, long timeout) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", mapViewResId, name));
            return;
        }

        getLogger().verbose(String.format("CheckGoogleMapView([%d], '%s')", mapViewResId, name));
        final Activity activity = componentsProvider.getCurrentActivity();
        Bitmap bitmap = componentsProvider.getGoogleMapViewScreenshot(activity, mapViewResId, timeout);
        if (bitmap == null) {
            throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
        }
        // getImage ignores the given screenshot and converts the captured bitmap again on each
        // call. The location is the empty one.
        super.checkWindowBase(new AbstractBitmapProvider() {
            @Override
            public byte[] getImage(byte[] screenshotImage) {
                return ImageUtils.bitmapToBytes(bitmap);
            }

            @Override
            public Location getLocation() {
                return LocationUtils.empty();
            }
        }, name, false, configurationProvider.get().getHideCaret());
    }

    /**
     * Works like checkGoogleMapView, but captures a map fragment, which may be a support fragment,
     * instead of a map view.
     */
    public void checkGoogleMapFragment(int mapFragmentResId, boolean supportFragment, String name, long timeout) {
        if (getIsDisabled()) {
            getLogger().log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored",
                    mapFragmentResId, supportFragment, name));
            return;
        }

        getLogger().verbose(String.format("CheckGoogleMapFragment([%d], '%b', '%s')",
                mapFragmentResId, supportFragment, name));

        final Activity activity = componentsProvider.getCurrentActivity();
        Bitmap bitmap = componentsProvider.getGoogleMapFragmentScreenshot(activity, mapFragmentResId, supportFragment, timeout);
        if (bitmap == null) {
            throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
        }
        super.checkWindowBase(new AbstractBitmapProvider() {
            @Override
            public byte[] getImage(byte[] screenshotImage) {
                return ImageUtils.bitmapToBytes(bitmap);
            }

            @Override
            public Location getLocation() {
                return LocationUtils.empty();
            }
        }, name, false, configurationProvider.get().getHideCaret());
    }

    /**
     * Resolves the view by resource id, rejects a missing view, and delegates to check as a named
     * region target using the configured caret setting.
     */
    public void checkElement(int elementId, String name) {
        if (getIsDisabled()) {
            getLogger().log(String.format("checkElement([%s], '%s'): Ignored", elementId, name));
            return;
        }

        View view = componentsProvider.findView(elementId);
        ArgumentGuard.notNull(view, "element");

        getLogger().verbose(String.format("checkElement([%s], '%s')", view, name));

        check(name, Target.region(view)
                .withName(name)
                .hideCaret(configurationProvider.get().getHideCaret()));
    }

    @Override
    public IComponentsProvider getComponentsProvider() {
        return componentsProvider;
    }

    @Override
    public void setSaveDebugScreenshots(boolean saveDebugScreenshots) {
        // Debug screenshots need storage permission. Without it the request is logged and
        // downgraded to false before it reaches the base class.
        if (saveDebugScreenshots && !componentsProvider.isStoragePermissionGranted()) {
            getLogger().log("Storage permission should be granted to enable debug screenshot!");
            saveDebugScreenshots = false;
        }
        super.setSaveDebugScreenshots(saveDebugScreenshots);
    }

    /**
     * open uses this name when no app name is configured.
     */
    public String getAppName() {
        return componentsProvider.getAppName();
    }
}
