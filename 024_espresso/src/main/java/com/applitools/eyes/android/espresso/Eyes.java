package com.applitools.eyes.android.espresso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.core.EmptyRegionProvider;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;
import com.applitools.eyes.android.espresso.exceptions.GoogleMapScreenshotTimeoutException;
import com.applitools.eyes.android.espresso.exceptions.PlayServicesException;
import com.applitools.eyes.android.espresso.fluent.IEspressoCheckTarget;
import com.applitools.eyes.android.espresso.utils.DeviceUtilsFactory;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.net.URI;

import org.hamcrest.Matcher;

/**
 * The main API gateway for the Eyes SDK
 */
public class Eyes extends EyesBase {

    private boolean forceFullPageScreenshot;
    private boolean stitchContent = false;
    public boolean shouldStitchContent() {
        return stitchContent;
    }
    private boolean stitchingEnabled;


    /**
     * Defaults: full-page screenshots forced and stitching off, until changed through the setters
     * or a fluent check.
     */
    public Eyes(URI serverUrl) {
        super(serverUrl);
        this.forceFullPageScreenshot = true;
        this.stitchingEnabled = false;
    }

    /**
     * C'tor
     */
    public Eyes() {
        this(getDefaultServerUrl());
    }

    @Override
    protected String getBaseAgentId() {
        // The agent id carries the SDK version name, e.g. "eyes-espresso/1.7.4".
        return "eyes-espresso/" + BuildConfig.VERSION_NAME;
    }

    @Override
    protected RectangleSize getViewportSize() {
        int[] size = DeviceUtilsFactory.instance().getViewportSize();
        // The array is taken as width at index 0 and height at index 1, and must hold at least two
        // entries.
        return new RectangleSize(size[0], size[1]);
    }

    @Override
    protected void setViewportSize(RectangleSize size) {
        // Only records the size; the device is not resized. getViewportSize still reads from the
        // device, not from this field.
        mViewportSize = size;
    }

    /**
     * Sets the force full page screenshot flag.
     *
     * @param shouldForce true if screenshot forced
     */
    public void setForceFullPageScreenshot(boolean shouldForce) {
        this.forceFullPageScreenshot = shouldForce;
    }

    /**
     * @return The force full page screenshot flag.
     */
    public boolean getForceFullPageScreenshot() {
        return this.forceFullPageScreenshot;
    }

    /**
     * Starts a test, using the current application's name.
     * @param testName  The test name.
     */
    public void open(String testName) {
        // The application name comes from the device, so tests need not pass it.
        open(DeviceUtilsFactory.instance().getAppName(), testName);
    }

    /**
     * Starts a test.
     * @param appName   The name of the application under test.
     * @param testName  The test name.
     */
    public void open(String appName, String testName) {
        // A null viewport size is passed on to openBase.
        open(appName, testName, null);
    }

    protected void open(String appName, String testName, RectangleSize viewportSize) {
        // Disabled instances return before openBase, so no session is started.
        if (getIsDisabled()) {
            mLogger.verbose("Ignored");
            return;
        }

        openBase(appName, testName, viewportSize, null);
    }

    public void addProperty(String name, String value) {
        mProperties.add(new Property(name, value));
    }

    public void check(String tag, ICheckSettings checkSettings) {
        ArgumentGuard.notNull(checkSettings, "checkSettings");

        mLogger.verbose(String.format("check(\"%s\", checkSettings) - begin", tag));

        // checkSettings must also implement ICheckSettingsInternal, or this cast throws
        // ClassCastException.
        final ICheckSettingsInternal checkSettingsInternal = (ICheckSettingsInternal)checkSettings;
        // When the settings are not an Espresso target and carry no target region, neither branch
        // below runs. In that case nothing is checked, and the call only logs.
        IEspressoCheckTarget espressoCheckTarget =
                (checkSettings instanceof IEspressoCheckTarget) ? (IEspressoCheckTarget)checkSettings : null;

        // Read by getScreenshot while this check runs, so it must be set before any
        // checkWindowBase call below.
        stitchContent = checkSettingsInternal.getStitchContent();

        final Region targetRegion = checkSettingsInternal.getTargetRegion();
        // An explicit target region takes precedence over every Espresso-specific target.
        if (targetRegion != null) {
            checkWindowBase(new RegionProvider() {
                @Override
                public Region getRegion() {
                    return targetRegion;
                }
            }, tag, false, checkSettings);
        }
        else if (espressoCheckTarget != null) {
            if (espressoCheckTarget.isGoogleMap()) {
                // Fluent map checks always use a fixed 15000 ms timeout. isNotSupportMap is
                // inverted to get the support-fragment flag.
                checkGoogleMapFragment(espressoCheckTarget.getId(),
                        !espressoCheckTarget.isNotSupportMap(),
                        tag, 15000);
            }
            else if (espressoCheckTarget.isDialogView()) {
                final View dialogView = DeviceUtilsFactory.instance().getDialogView();
                // With no dialog showing, the check is skipped entirely instead of failing, and
                // stitchContent is left as set above.
                if (dialogView == null) {
                    mLogger.verbose("Dialog is not presented. Couldn't take the screenshot");
                    return;
                }
                checkWindowBase(new ImageProvider() {
                    @Override
                    public String getImage() {
                        return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(dialogView));
                    }
                }, tag, false, checkSettings);
            }
            else {
                Matcher targetMatcher = espressoCheckTarget.getTargetMatcher();
                View targetView = espressoCheckTarget.getTargetView();
                // An explicitly given view wins; the matcher is searched only when no view was
                // supplied.
                if (targetView == null && targetMatcher != null) {
                    targetView = DeviceUtilsFactory.instance().findView(targetMatcher);
                }
                if (targetView != null) {
                    final View finalView = targetView;
                    checkWindowBase(new ImageProvider() {
                        @Override
                        public String getImage() {
                            return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(finalView));
                        }
                    }, tag, false, checkSettings);
                }
                else {
                    // With no view found, falls back to EmptyRegionProvider, as checkWindow does.
                    checkWindowBase(EmptyRegionProvider.INSTANCE, tag, false, checkSettings);
                }
            }
        }

        // Clears the flag so that captures from later, non-fluent calls do not use the stitching
        // setting of this check.
        stitchContent = false;

        mLogger.verbose("check - done!");
    }

    /**
     * Takes a snapshot of the application under test and matches it with
     * the expected output.
     */
    public void checkWindow() {
        checkWindow(null);
    }

    /**
     * Takes a snapshot of the application under test and matches it with
     * the expected output.
     * @param tag An optional tag to be associated with the snapshot.
     */
    @SuppressLint("DefaultLocale")
    public void checkWindow(final String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckWindow('%s'): Ignored", tag));
            return;
        }

        mLogger.log(String.format("CheckWindow('%s')", tag));
        super.checkWindowBase(new EmptyRegionProvider() {}, tag, false);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific region within it with
     * the expected output.
     * @param region The region to validate.
     */
    public void checkRegion(Region region) {
        checkRegion(region, null);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific region within it with
     * the expected output.
     * @param region A region to match check in the application.
     * @param tag    An optional tag to be associated with the screenshot.
     */
    @SuppressLint("DefaultLocale")
    public void checkRegion(final Region region, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", region, tag));
            return;
        }

        // The disabled check comes first, so a disabled instance accepts a null region without
        // error.
        ArgumentGuard.notNull(region, "region");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", region, tag));

        super.checkWindowBase(new RegionProvider() {
            @Override
            public Region getRegion() {
                return region;
            }
        }, tag, false);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific region within it with
     * the expected output.
     * @param matcher Region matcher, that will return view for capturing.
     */
    public void checkRegion(Matcher matcher) {
        checkRegion(matcher, null);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific region within it with
     * the expected output.
     * @param matcher Region matcher, that will return view for capturing.
     * @param tag    An optional tag to be associated with the screenshot.
     */
    public void checkRegion(final Matcher matcher, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", matcher, tag));
            return;
        }

        // As with checkRegion(Region), a disabled instance returns before this guard, so a null
        // matcher is only rejected when enabled.
        ArgumentGuard.notNull(matcher, "matcher");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", matcher, tag));

        // The view is looked up once, at call time. The array lets getImage swap in the scroll
        // container's child before capturing.
        final View[] views = new View[1];
        views[0] = DeviceUtilsFactory.instance().findView(matcher);
        super.checkWindowBase(new ImageProvider() {

            @Override
            public String getImage() {
                // Scroll containers are captured through their content view.
                if (views[0] instanceof ScrollView) {
                    views[0] = ((ScrollView)views[0]).getChildAt(0);
                } else if (views[0] instanceof NestedScrollView) {
                    views[0] = ((NestedScrollView)views[0]).getChildAt(0);
                }
                return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(views[0]));
            }
        }, tag, false);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific element with
     * the expected region output.
     * @param elementId Element id for capturing.
     */
    public void checkElement(int elementId) {
        checkElement(elementId, null);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific element with
     * the expected region output.
     * @param elementId Element id for capturing.
     * @param tag    An optional tag to be associated with the screenshot.
     */
    public void checkElement(int elementId, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckElement(elementId, '%s'): Ignored", tag));
            return;
        }

        // A view that cannot be found reaches the overload below as null and is rejected by its
        // null guard.
        checkElement(DeviceUtilsFactory.instance().findView(elementId), tag);
    }

    /**
     * Takes a snapshot of the application under test and matches a specific region within it with
     * the expected output.
     * @param element View for capturing.
     * @param tag    An optional tag to be associated with the screenshot.
     */
    protected void checkElement(final View element, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("checkElement([%s], '%s'): Ignored", element, tag));
            return;
        }

        // The disabled check above is repeated because this overload can be called directly by
        // subclasses.
        ArgumentGuard.notNull(element, "element");

        mLogger.verbose(String.format("checkElement([%s], '%s')", element, tag));

        super.checkWindowBase(new ImageProvider() {
            @Override
            public String getImage() {
                return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(element));
            }
        }, tag, false);
    }

    /**
     * Takes a snapshot of the application under test and checks all ui layers (dialogs, popups and containers).
     */
    public void checkWindowAllLayers() {
        checkWindowAllLayers(null);
    }

    /**
     * Takes a snapshot of the application under test and checks all ui layers (dialogs, popups and containers).
     * @param tag An optional tag to be associated with the snapshot.
     */
    public void checkWindowAllLayers(String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckWindowAllLayers('%s'): Ignored", tag));
            return;
        }

        mLogger.log(String.format("CheckWindowAllLayers('%s')", tag));
        super.checkWindowBase(new EmptyRegionProvider() {}, tag, false, true);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map fragment with the expected output.
     * @param fragmentId              Fragment ID to check as a map.
     * @param isSupportMapFragment    Is a support map fragment.
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, 15000);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map fragment with the expected output.
     * @param fragmentId              Fragment ID to check as a map.
     * @param isSupportMapFragment    Is a support map fragment.
     * @param timeout                 Timeout in milliseconds to wait for map load or throw GoogleMapScreenshotTimeoutException.
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, long timeout) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, timeout);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map fragment with the expected output.
     * @param fragmentId              Fragment ID to check as a map.
     * @param isSupportMapFragment    Is a support map fragment.
     * @param tag                     An optional tag to be associated with the snapshot.
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, tag, 15000);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map fragment with the expected output.
     * @param fragmentId              Fragment ID to check as a map.
     * @param isSupportMapFragment    Is a support map fragment.
     * @param tag                     An optional tag to be associated with the snapshot.
     * @param timeout                 Timeout in milliseconds to wait for map load or throw GoogleMapScreenshotTimeoutException.
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag, long timeout) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored", fragmentId, isSupportMapFragment, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapFragment([%d], '%b', '%s')", fragmentId, isSupportMapFragment, tag));

        final Activity activity = DeviceUtilsFactory.instance().getCurrentActivity();
        // One-element array so the anonymous callbacks can hand the bitmap back. They may only
        // capture effectively final locals, and the array reference stays fixed while its slot
        // changes.
        final Bitmap[] snapshot = new Bitmap[1];
        snapshot[0] = null;
        try {
            // Chained callbacks: map ready, then wait for the map to finish loading, then request
            // a snapshot. The bitmap is captured only after loading, so the image does not show a
            // half-drawn map.
            final OnMapReadyCallback mapCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    snapshot[0] = bitmap;
                                }
                            });
                        }
                    });
                }
            };
            if (isSupportMapFragment) {
                // Requires the current activity to be a FragmentActivity; any other activity makes
                // this cast throw ClassCastException.
                final SupportMapFragment mapFragment = (SupportMapFragment) ((FragmentActivity) activity)
                        .getSupportFragmentManager().findFragmentById(fragmentId);

                // getMapAsync has to run on the main thread. Calling it here directly would run it
                // on the test thread, which is blocked in the wait loop below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapFragment.getMapAsync(mapCallback);
                    }
                });
            } else {
                final MapFragment mapFragment = (MapFragment) activity
                        .getFragmentManager().findFragmentById(fragmentId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapFragment.getMapAsync(mapCallback);
                    }
                });
            }
            // Spins without sleeping until the snapshot callback stores a bitmap or more than
            // timeout milliseconds have passed. The loop only works if the map callbacks run on
            // the UI thread rather than on this one, which is why getMapAsync is posted through
            // runOnUiThread.
            long timeStarted = System.currentTimeMillis();
            while (snapshot[0] == null && System.currentTimeMillis() - timeStarted <= timeout) ;

            // No bitmap arrived within the timeout; a snapshot that lands after this point is
            // ignored.
            if (snapshot[0] == null) {
                throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
            }

            super.checkWindowBase(new ImageProvider() {
                @Override
                public String getImage() {
                    return ImageUtils.bitmapToString(snapshot[0]);
                }
            }, tag, false);
        } catch (NoClassDefFoundError e) {
            throw new PlayServicesException("If you want to see Google Maps " +
                    "in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map view with the expected output.
     * @param mapViewId               MapView ID to check as a map.
     */
    public void checkGoogleMapView(int mapViewId) {
        checkGoogleMapView(mapViewId, null, 15000);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map view with the expected output.
     * @param mapViewId               MapView ID to check as a map.
     * @param timeout                 Timeout in milliseconds to wait for map load or throw GoogleMapScreenshotTimeoutException.
     */
    public void checkGoogleMapView(int mapViewId, long timeout) {
        checkGoogleMapView(mapViewId, null, timeout);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map view with the expected output.
     * @param mapViewId               MapView ID to check as a map.
     * @param tag                     An optional tag to be associated with the snapshot.
     */
    public void checkGoogleMapView(int mapViewId, String tag) {
        checkGoogleMapView(mapViewId, tag, 15000);
    }

    /**
     * Takes a snapshot of the application under test and matches the content screen containing
     * google map view with the expected output.
     * @param mapViewId               MapView ID to check as a map.
     * @param tag                     An optional tag to be associated with the snapshot.
     * @param timeout                 Timeout in milliseconds to wait for map load or throw GoogleMapScreenshotTimeoutException.
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapView(int mapViewId, String tag, long timeout) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", mapViewId, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapView([%d], '%s')", mapViewId, tag));

        final Activity activity = DeviceUtilsFactory.instance().getCurrentActivity();
        try {
            // The found view must be a MapView, or this cast throws ClassCastException.
            final MapView view = (MapView) activity.findViewById(mapViewId);
            // Fails fast when the id does not resolve, before any wait starts.
            if (view == null) {
                throw new ObjectNotFoundException("Can not find MapView with getId " + mapViewId);
            }
            final Bitmap[] snapshot = new Bitmap[1];
            snapshot[0] = null;

            final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    final GoogleMap gMap = googleMap;
                    gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            gMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    snapshot[0] = bitmap;
                                }
                            });
                        }
                    });
                }
            };
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.getMapAsync(mapReadyCallback);
                }
            });
            // Same spin-wait as in checkGoogleMapFragment. It ends on the first stored bitmap or
            // once the elapsed time exceeds timeout, e.g. just past 15000 ms with the default.
            long timeStarted = System.currentTimeMillis();
            while (snapshot[0] == null && System.currentTimeMillis() - timeStarted <= timeout) ;

            if (snapshot[0] == null) {
                throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
            }

            super.checkWindowBase(new ImageProvider() {
                @Override
                public String getImage() {
                    return ImageUtils.bitmapToString(snapshot[0]);
                }
            }, tag, false);
        } catch (NoClassDefFoundError e) {
            throw new PlayServicesException("If you want to see Google Maps " +
                    "in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    /**
     * Takes a screenshot of the current window.
     * @param includeAllLayers If true the screenshot would present all ui elements on the screen,
     *                 including dialogs or other "floating" containers. If false - the screenshot
     *                 would contain only the activity content.
     * @return a {@link EyesScreenshot} of the current window
     */
    @Override
    protected EyesScreenshot getScreenshot(boolean includeAllLayers) {
        mLogger.verbose("getScreenshot()");

        ScreenshotProvider screenshotProvider = null;
        // The full-page provider is chosen only when forceFullPageScreenshot and stitchContent are
        // both false. With the constructor's default of true, frame screenshots are taken unless
        // the flag is cleared.
        if (!forceFullPageScreenshot && !stitchContent) {
            mLogger.verbose("Full page screenshot requested");
            screenshotProvider = new FullPageScreenshotProvider(includeAllLayers);
        } else {
            mLogger.verbose("Frame screenshot requested");
            screenshotProvider = new FrameScreenshotProvider(includeAllLayers);
        }
        // The image is captured right away, when the screenshot object is built, not lazily.
        return new ImageScreenshot(mLogger, screenshotProvider.getImage());
    }

    @Override
    protected EyesScreenshot getScreenshot(String image) {
        mLogger.verbose("getScreenshot(Bitmap)");
        // The image string is wrapped as given; no capture happens on this path.
        return new ImageScreenshot(mLogger, image);
    }

    /**
     * Returns the AUT's session title.
     */
    @Override
    protected String getTitle() {
        return DeviceUtilsFactory.instance().getCurrentScreenName();
    }
}
