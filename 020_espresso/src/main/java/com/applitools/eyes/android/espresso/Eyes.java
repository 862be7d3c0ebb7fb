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
 * Espresso implementation of EyesBase: captures whole windows, single views, dialogs and Google
 * Maps snapshots, and sends them for matching.
 */
public class Eyes extends EyesBase {

    private boolean forceFullPageScreenshot;

    private boolean preferFrameScreenshot;

    private boolean stitchContent = false;

    public boolean shouldStitchContent() {
        return stitchContent;
    }

    private boolean hideCaret = true;

    public Eyes(URI serverUri) {
        super(serverUri);
        // Full-page capture is on by default. See getScreenshot for how this flag picks the
        // provider.
        this.forceFullPageScreenshot = true;
        this.preferFrameScreenshot = false;
    }

    public Eyes() {
        this(getDefaultServerUrl());
    }

    protected String getBaseAgentId() {
        return "eyes-espresso/" + "1.7.6";
    }

    public boolean isHideCaret() {
        return hideCaret;
    }

    public void setHideCaret(boolean hideCaret) {
        this.hideCaret = hideCaret;
    }

    @Override
    protected RectangleSize getViewportSize() {
        // The returned array holds width at index 0 and height at index 1.
        int size[] = DeviceUtilsFactory.instance().getViewportSize();
        return new RectangleSize(size[0], size[1]);
    }

    @Override
    protected void setViewportSize(RectangleSize size) {
        // Only records the size. The device viewport itself is not changed.
        mViewportSize = size;
    }

    public void setForceFullPageScreenshot(boolean shouldForce) {
        this.forceFullPageScreenshot = shouldForce;
    }

    public boolean getForceFullPageScreenshot() {
        return forceFullPageScreenshot;
    }

    public void open(String testName) {
        // The app name is taken from the device when the caller gives none.
        String appName = DeviceUtilsFactory.instance().getAppName();
        open(appName, testName);
    }

    public void open(String appName, String testName) {
        open(appName, testName, null);
    }

    @Override
    protected void open(String appName, String testName, RectangleSize viewportSize) {

        // When disabled, no session is opened, and the check methods below return early as well.
        if (getIsDisabled()) {
            mLogger.verbose("Ignored");
            return;
        }

        openBase(appName, testName, viewportSize, null);
    }

    public void addProperty(String name, String value) {
        mProperties.add(new Property(name, value));
    }

    public void check(String name, ICheckSettings checkSettings) {
        ArgumentGuard.notNull(checkSettings, "checkSettings");

        mLogger.verbose(String.format("check(\"%s\", checkSettings) - begin", name));

        // checkSettings must also implement ICheckSettingsInternal, or this cast throws
        // ClassCastException.
        final ICheckSettingsInternal internalSettings = (ICheckSettingsInternal) checkSettings;
        final IEspressoCheckTarget target = checkSettings instanceof IEspressoCheckTarget ?
                (IEspressoCheckTarget) checkSettings : null;

        // getScreenshot reads this field, so the stitch choice from the settings applies only
        // while this check runs. It is reset to false further down.
        stitchContent = internalSettings.getStitchContent();

        // A target region wins over any view, dialog or map target. If checkSettings has neither a
        // region nor an Espresso target, no check is made.
        Region targetRegion = internalSettings.getTargetRegion();
        if (targetRegion != null) {
            checkWindowBase(new RegionProvider() {
                                public Region getRegion() {
                                    return targetRegion;
                                }
                            }
                    , name, false, checkSettings);

        } else if (target != null) {
            if (target.isGoogleMap()) {
                // The flag is negated: isNotSupportMap() false means a SupportMapFragment. The
                // wait is 15000 ms.
                checkGoogleMapFragment(target.getId(), !target.isNotSupportMap(), name, 15000L);
            } else if (target.isDialogView()) {
                final View dialogView = DeviceUtilsFactory.instance().getDialogView();
                if (dialogView == null) {
                    mLogger.verbose("Dialog is not presented. Couldn't take the screenshot");
                    return;
                }
                checkWindowBase(new ImageProvider() {
                    @Override
                    public String getImage() {
                        // Caret hiding comes from the check settings here, not from the hideCaret
                        // field used by the older check methods.
                        Bitmap viewBitmap = ImageUtils.getBitmapFromView(dialogView, internalSettings.getHideCaret());
                        return ImageUtils.bitmapToString(viewBitmap);
                    }
                }, name, false, checkSettings);

            } else {

                final Matcher matcher = target.getTargetMatcher();
                View v = target.getTargetView();

                // An explicitly given view takes precedence. The matcher is used only when no view
                // was set.
                if (v == null && matcher != null) {
                    v = DeviceUtilsFactory.instance().findView(matcher);
                }

                if (v != null) {
                    final View targetView = v;
                    checkWindowBase(new ImageProvider() {
                        @Override
                        public String getImage() {
                            Bitmap viewBitmap = ImageUtils.getBitmapFromView(targetView, internalSettings.getHideCaret());
                            return ImageUtils.bitmapToString(viewBitmap);
                        }
                    }, name, false, checkSettings);
                } else {
                    // When no view is resolved, the check still runs with an EmptyRegionProvider
                    // instead of failing.
                    checkWindowBase(EmptyRegionProvider.INSTANCE, name, false, checkSettings);
                }
            }
        }

        stitchContent = false;
        mLogger.verbose("check - done!");
    }

    /**
     * Takes a snapshot of the application under test and matches it with the expected output.
     */
    public void checkWindow() {
        checkWindow(null);
    }

    /**
     * Takes a snapshot of the application under test and matches it with the expected output.
     *
     * @param tag An optional tag to be associated with the snapshot.
     */
    @SuppressLint("DefaultLocale")
    public void checkWindow(String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckWindow('%s'): Ignored", tag));
            return;
        }
        mLogger.log(String.format("CheckWindow('%s')", tag));
        super.checkWindowBase(new EmptyRegionProvider() {
        }, tag, false, hideCaret);
    }

    /**
     * Takes a snapshot of the given region of the application under test and matches
     * it with the expected output.
     *
     * @param region A region defined in the {@link com.applitools.eyes.android.common.Location} of the screenshot image.
     */
    public void checkRegion(Region region) {
        checkRegion(region, null);
    }

    /**
     * Takes a snapshot of the given region of the application under test and matches
     * it with the expected output.
     *
     * @param region A region defined in the {@link com.applitools.eyes.android.common.Location} of the screenshot image.
     * @param tag    An optional tag to be associated with the snapshot.
     */
    @SuppressLint("DefaultLocale")
    public void checkRegion(final Region region, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", region, tag));
            return;
        }
        ArgumentGuard.notNull(region, "region");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", region, tag));

        super.checkWindowBase(new RegionProvider() {
            @Override
            public Region getRegion() {
                return region;
            }
        }, tag, false, hideCaret);
    }

    /**
     * @param matcher Static matchers class that allows view matchers
     */
    public void checkRegion(Matcher matcher) {
        checkRegion(matcher, null);
    }

    /**
     * @param matcher Static matchers class that allows view matchers
     * @param tag     An optional tag to be associated with the screenshot.
     */
    public void checkRegion(Matcher matcher, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", matcher, tag));
            return;
        }
        ArgumentGuard.notNull(matcher, "matcher");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", matcher, tag));


        // The view is looked up once, when checkRegion is called. It is kept in a one-element
        // array so the image callback can replace it with the scroll content.
        final View[] views = new View[]{DeviceUtilsFactory.instance().findView(matcher)};

        super.checkWindowBase(new ImageProvider() {
            @Override
            public String getImage() {

                // For scroll containers, capture their content child instead
                if (views[0] instanceof ScrollView) {
                    View child = ((ScrollView) views[0]).getChildAt(0);
                    views[0] = child;
                } else if (views[0] instanceof NestedScrollView) {
                    View child = ((NestedScrollView) views[0]).getChildAt(0);
                    views[0] = child;
                }

                // The hideCaret field is read when the image is taken, not when checkRegion was
                // called.
                Bitmap viewBitmap = ImageUtils.getBitmapFromView(views[0], Eyes.this.hideCaret);
                return ImageUtils.bitmapToString(viewBitmap);
            }
        }, tag, false, hideCaret);
    }

    /**
     * @param id The ID of the View to take a snapshot of.
     */
    public void checkElement(int id) {
        checkElement(id, null);
    }

    /**
     * @param id  The ID of the View to take a snapshot of.
     * @param tag An optional tag to be associated with the screenshot.
     */
    public void checkElement(int id, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckElement(elementId, '%s'): Ignored", tag));
            return;
        }
        View element = DeviceUtilsFactory.instance().findView(id);
        checkElement(element, tag);
    }

    protected void checkElement(final View element, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("checkElement([%s], '%s'): Ignored", element, tag));
            return;
        }

        ArgumentGuard.notNull(element, "element");

        mLogger.verbose(String.format("checkElement([%s], '%s')", element, tag));
        super.checkWindowBase(new ImageProvider() {
            @Override
            public String getImage() {
                Bitmap viewBitmap = ImageUtils.getBitmapFromView(element, Eyes.this.hideCaret);
                return ImageUtils.bitmapToString(viewBitmap);
            }
        }, tag, false, hideCaret);
    }

    /**
     * Takes a snapshot of the application under test and matches it with the expected output.
     * <p>
     * As opposed to {@link #checkWindow()}, this checks all of the native layers including
     * floating views.
     */
    public void checkWindowAllLayers() {
        checkWindowAllLayers(null);
    }

    /**
     * Takes a snapshot of the application under test and matches it with the expected output.
     * <p>
     * As opposed to {@link #checkWindow(String)} this checks all of the native layers including
     * floating views.
     *
     * @param tag An optional tag to be associated with the snapshot.
     */
    public void checkWindowAllLayers(String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckWindowAllLayers('%s'): Ignored", tag));
            return;
        }
        mLogger.log(String.format("CheckWindowAllLayers('%s')", tag));
        // The extra `true` argument asks for all layers, including floating views.
        super.checkWindowBase(new EmptyRegionProvider() {
        }, tag, false, true, hideCaret);
    }

    /**
     * Takes snapshot of GoogleMap Fragment from the application under test and matches it with
     * the expected output.
     */
    public void checkGoogleMapFragment(int id, boolean isSupportMapFragment) {
        checkGoogleMapFragment(id, isSupportMapFragment, null);
    }

    /**
     * Takes snapshot of GoogleMap Fragment from the application under test and matches it with
     * the expected output, waiting at most the given timeout for the map snapshot.
     */
    public void checkGoogleMapFragment(int id, boolean isSupportMapFragment, long timeout) {
        checkGoogleMapFragment(id, isSupportMapFragment, null, timeout);
    }

    /**
     * Takes snapshot of GoogleMap Fragment from the application under test and matches it with
     * the expected output.
     */
    public void checkGoogleMapFragment(int id, boolean isSupportMapFragment, String tag) {

        // Default map snapshot timeout: 1000 * 15 = 15000 ms.
        checkGoogleMapFragment(id, isSupportMapFragment, tag, 1000 * 15);

    }

    /**
     * Takes snapshot of GoogleMap Fragment from the application under test and matches it with
     * the expected output.
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapFragment(int id, boolean isSupportMapFragment, String tag, long timeout) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored", id, isSupportMapFragment, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapFragment([%d], '%b', '%s')", id, isSupportMapFragment, tag));

        final Activity currentActivity = DeviceUtilsFactory.instance().getCurrentActivity();

        try {
            // A one-element array lets the anonymous callbacks hand the bitmap back to this
            // method.
            final Bitmap[] bitmaps = new Bitmap[]{null};
            // Chained callbacks: map ready, then map loaded, then snapshot. This way the bitmap is
            // taken only after the map has finished loading, not while it is still blank.
            final OnMapReadyCallback readyCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    bitmaps[0] = bitmap;
                                }
                            });
                        }
                    });
                }
            };

            // The support path casts the current activity to FragmentActivity. A plain Activity
            // here throws ClassCastException.
            if (isSupportMapFragment) {
                final SupportMapFragment fragment = (SupportMapFragment)
                        ((FragmentActivity) currentActivity).getSupportFragmentManager().findFragmentById(id);

                // getMapAsync must be called on the main thread, so the call is posted to the
                // activity's UI thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.getMapAsync(readyCallback);
                    }
                });
            } else {
                final MapFragment fragment = (MapFragment) currentActivity.getFragmentManager().
                        findFragmentById(id);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.getMapAsync(readyCallback);
                    }
                });

            }

            // Busy-polls on the calling thread until the snapshot callback fills bitmaps[0] or
            // `timeout` ms pass (15000 = 15 s by default). The callbacks are delivered on the UI
            // thread, so this method must not itself run on the UI thread, or it will always time
            // out.
            long start = System.currentTimeMillis();

            //Loop until receive screenshot
            while (bitmaps[0] == null && System.currentTimeMillis() - start <= timeout) {
            }

            if (bitmaps[0] == null) {
                throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
            } else {
                super.checkWindowBase(new ImageProvider() {
                    @Override
                    public String getImage() {
                        return ImageUtils.bitmapToString(bitmaps[0]);
                    }
                }, tag, false, hideCaret);
            }
        } catch (NoClassDefFoundError e) {
            throw new PlayServicesException("If you want to see Google Maps in your screenshots please " +
                    "add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    /**
     * Takes snapshot of GoogleMap from the application under test and matches it with
     * the expected output.
     */
    public void checkGoogleMapView(int id) {
        checkGoogleMapView(id, null);
    }

    /**
     * Takes snapshot of GoogleMap from the application under test and matches it with
     * the expected output, waiting at most the given timeout for the map snapshot.
     */
    public void checkGoogleMapView(int id, long timeout) {
        checkGoogleMapView(id, null, timeout);
    }

    /**
     * Takes snapshot of GoogleMap from the application under test and matches it with
     * the expected output.
     */
    public void checkGoogleMapView(int id, String tag) {
        // Default map snapshot timeout: 1000 * 15 = 15000 ms.
        checkGoogleMapView(id, tag, 1000 * 15);

    }

    /**
     * Takes snapshot of GoogleMap from the application under test and matches it with
     * the expected output.
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapView(int id, String tag, long timeout) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", id, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapView([%d], '%s')", id, tag));

        final Activity currentActivity = DeviceUtilsFactory.instance().getCurrentActivity();

        try {
            // The cast fails with ClassCastException if the id belongs to a view that is not a
            // MapView.
            final MapView view = (MapView) currentActivity.findViewById(id);

            if (view == null) {
                throw new ObjectNotFoundException("Can not find MapView with getId " + id);
            }

            final Bitmap[] bitmaps = new Bitmap[]{null};
            final OnMapReadyCallback readyCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    bitmaps[0] = bitmap;
                                }
                            });
                        }
                    });
                }
            };

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.getMapAsync(readyCallback);
                }
            });

            long start = System.currentTimeMillis();

            //Loop until receive screenshot
            while ((bitmaps[0] == null) && (System.currentTimeMillis() - start <= timeout)) {
            }

            if (bitmaps[0] == null) {
                throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
            } else {
                super.checkWindowBase(new ImageProvider() {
                    @Override
                    public String getImage() {
                        return ImageUtils.bitmapToString(bitmaps[0]);
                    }
                }, tag, false, hideCaret);
            }
        } catch (NoClassDefFoundError e) {
            throw new PlayServicesException("If you want to see Google Maps in your screenshots please " +
                    "add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    @Override
    protected EyesScreenshot getScreenshot(boolean includeAllLayers, boolean hideCaret) {

        mLogger.verbose("getScreenshot()");

        ScreenshotProvider provider;

        // The constructor sets forceFullPageScreenshot to true, so by default the frame provider
        // is always used. The window provider runs only after setForceFullPageScreenshot(false)
        // and when the current check does not stitch.
        if (forceFullPageScreenshot || stitchContent) {
            mLogger.verbose("Frame screenshot requested");
            provider = new FrameScreenshotProvider(includeAllLayers, hideCaret);
        } else {
            mLogger.verbose("Full page screenshot requested");
            provider = new WindowScreenshotProvider(includeAllLayers, hideCaret);
        }

        String image = provider.getImage();

        // The captured image string is wrapped as-is, with no cropping here.
        return new ImageEyesScreenshot(mLogger, image);
    }

    @Override
    protected EyesScreenshot getScreenshot(String image) {
        mLogger.verbose("getScreenshot(Bitmap)");
        return new ImageEyesScreenshot(mLogger, image);
    }

    @Override
    protected String getTitle() {
        return DeviceUtilsFactory.instance().getCurrentScreenName();
    }
}
