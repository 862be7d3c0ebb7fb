package com.applitools.eyes.android.espresso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.espresso.exceptions.GoogleMapScreenshotTimeoutException;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.net.URI;

import org.hamcrest.Matcher;

/**
 * Espresso binding of EyesBase. It reads the viewport size, screenshots and title from the
 * activity under test, and adds checks for matcher-selected views and Google Maps.
 */
public class Eyes extends EyesBase {

    /**
     * Chooses which ScreenshotProvider getScreenshot() uses. True selects
     * ScrollingScreenshotProvider and false selects FullPageScreenshotProvider.
     */
    private boolean forceFullPageScreenshot = true;

    public Eyes(URI serverUrl) {
        super(serverUrl);
    }

    public Eyes() {
        this(getDefaultServerUrl());
    }

    @Override
    protected String getBaseAgentId() {
        // getAppVersion() leaves the value null when the package lookup fails. String
        // concatenation then yields "eyes.android.espresso/null".
        String currentAppVersion = EspressoHelper.getAppVersion();
        return "eyes.android.espresso/" + currentAppVersion;
    }

    @Override
    protected RectangleSize getViewportSize() {
        // Only valid while a session is open. Otherwise ArgumentGuard.isValidState fails before
        // the device is queried.
        ArgumentGuard.isValidState(getIsOpen(), "Eyes not open");

        int[] deviceViewportSizes = EspressoHelper.getDeviceViewportSize();

        // The height already excludes the status bar. For example, a 1080x1920 display with a 63
        // px status bar gives 1080x1857.
        return new RectangleSize(deviceViewportSizes[0], deviceViewportSizes[1]);
    }

    @Override
    protected void setViewportSize(RectangleSize size) {
        // Only stores the value. The device display is not changed, and getViewportSize() still
        // reports the measured size.
        mViewportSize = size;
    }

    public void setForceFullPageScreenshot(boolean forceFullPageScreenshot) {
        this.forceFullPageScreenshot = forceFullPageScreenshot;
    }

    public boolean getForceFullPageScreenshot() {
        return forceFullPageScreenshot;
    }

    /**
     * @param appName  Application name.
     * @param testName Test name.
     */
    public void open(String appName, String testName) {
        // A null viewport size is passed on unchanged to openBase.
        open(appName, testName, null);
    }

    /**
     * @param testName Test name.
     */
    public void open(String testName) {
        // The app name comes from the application's label resource.
        open(EspressoHelper.getApplicationName(), testName);
    }

    /**
     * A method to start a visual testing session. A session is a flow containing 1-n
     * {@link #checkWindow} calls.<br/>
     *
     * @param appName      Application name.
     * @param testName     Test name.
     * @param viewportSize Viewport size.
     */
    protected void open(String appName, String testName, RectangleSize viewportSize) {
        // When disabled, no session is opened, and every check method below also returns early.
        if (getIsDisabled()) {
            mLogger.verbose("Ignored");
            return;
        }
        openBase(appName, testName, viewportSize, null);
    }

    /**
     * Perform visual validation for the current page.
     */
    public void checkWindow() {
        checkWindow(null);
    }

    /**
     * Perform visual validation for the current page.
     *
     * @param tag An optional tag to be associated with the validation checkpoint.
     */
    @SuppressLint("DefaultLocale")
    public void checkWindow(String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckWindow('%s'): Ignored", tag));
            return;
        }

        // The empty anonymous WindowRegionProvider gives checkWindowBase Region.EMPTY and a null
        // image.
        mLogger.log(String.format("CheckWindow('%s')", tag));

        // Perform screen validation
        super.checkWindowBase(new WindowRegionProvider() {
        }, tag, false);
    }

    /**
     * Visually validates a region in the screenshot.</p>
     *
     * @param region The region to validate (in screenshot coordinates).
     */
    public void checkRegion(Region region) {
        checkRegion(region, null);
    }

    /**
     * Visually validates a region in the screenshot.</p>
     *
     * @param region The region to validate (in screenshot coordinates).
     * @param tag    An optional tag to be associated with the validation checkpoint.
     */
    @SuppressLint("DefaultLocale")
    public void checkRegion(Region region, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", region, tag));
            return;
        }

        // The null check comes after the disabled test, so a null region is accepted silently when
        // Eyes is disabled.
        ArgumentGuard.notNull(region, "region");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", region, tag));

        // We delegate the implementation to the check window base method
        super.checkWindowBase(new RegionOnlyProvider() {
            public Region getRegion() {
                // Captured from the parameter, which therefore has to stay effectively final.
                return region;
            }
        }, tag, false);
    }

    /**
     * Matches current window (snapshot) with the expected matcher specifying the viewport region.</p>
     *
     * @param matcher The Matcher function which build specific region for checking
     */
    public void checkRegion(Matcher matcher) {
        checkRegion(matcher, null);
    }

    /**
     * Matches current window (snapshot) with the expected matcher specifying the viewport region.</p>
     *
     * @param matcher The Matcher function which build specific region for checking
     */
    public void checkRegion(Matcher matcher, String tag) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", matcher, tag));
            return;
        }
        ArgumentGuard.notNull(matcher, "matcher");

        mLogger.verbose(String.format("CheckRegion([%s], '%s')", matcher, tag));

        // We create an image provider which gets the image from the precise view, drawing the whole content of a scroll view
        // We delegate the implementation to one of the check window methods
        final View[] views = {EspressoHelper.findViewByMatcher(matcher)};
        // The view is resolved once, before checkWindowBase runs. findViewByMatcher throws
        // ObjectNotFoundException when nothing matches. The one-element array lets getImage()
        // replace the view.
        super.checkWindowBase(new ImageProvider() {
            public String getImage() {
                // A scroll view is swapped for its first child so its full content is drawn, not
                // just the visible part. Because views[0] is overwritten, a later getImage() call
                // on this provider draws that child directly.
                if (views[0] instanceof ScrollView) {
                    views[0] = ((ScrollView) views[0]).getChildAt(0);
                } else if (views[0] instanceof NestedScrollView) {
                    views[0] = ((NestedScrollView) views[0]).getChildAt(0);
                }
                // The bitmap takes the view's current width and height. A view with zero width or
                // height makes Bitmap.createBitmap throw IllegalArgumentException.
                return ImageUtils.bitmapToString(getViewBitmap(views[0]));
            }
        }, tag, false);
    }

    /**
     * Visually validates the Google Maps Fragment specified by its ID.
     *
     * @param fragmentId          i.e. R.id.map or R.id.supportMapFragment
     * @param isSupportMapFragment Indicates does a support map fragment is tested.
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment) {
        // Default wait for the map snapshot is 15000 ms.
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, 15000);
    }

    /**
     * Visually validates the Google Maps Fragment specified by its ID.
     *
     * @param fragmentId          i.e. R.id.map or R.id.supportMapFragment
     * @param isSupportMapFragment Indicates does a support map fragment is tested.
     * @param timeout Time to wait for the snapshot
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, long timeout) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, timeout);
    }

    /**
     * Visually validates the Google Maps Fragment specified by its ID.
     *
     * @param fragmentId          i.e. R.id.map
     * @param isSupportMapFragment Indicates does a support map fragment is tested.
     * @param tag An optional tag to be associated with the validation checkpoint.
     */
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag) {
        checkGoogleMapFragment(fragmentId, isSupportMapFragment, tag, 15000);
    }

    /**
     * Visually validates the Google Maps Fragment specified by its ID.
     *
     * @param fragmentId          i.e. R.id.map or R.id.supportMapFragment
     * @param isSupportMapFragment Indicates does a support map fragment is tested.
     * @param tag An optional tag to be associated with the validation checkpoint.
     * @param timeout Time to wait for the snapshot
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag, long timeout) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored", fragmentId, isSupportMapFragment, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapFragment([%d], '%b', '%s')", fragmentId, isSupportMapFragment, tag));

        // Looking for the particular fragment
        Activity currentActivity = EspressoHelper.getCurrentActivity();
        // Written by the snapshot callback and polled by this thread below.
        final Bitmap[] snapshot = {null};

        // The snapshot is requested only after onMapLoaded, so the map content has finished
        // loading before it is captured.
        OnMapReadyCallback readyCallback = new OnMapReadyCallback() {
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
            // The cast requires the current activity to be a FragmentActivity, otherwise a
            // ClassCastException is thrown here.
            final SupportMapFragment fragment =
                    (SupportMapFragment) ((FragmentActivity) currentActivity)
                    .getSupportFragmentManager().findFragmentById(fragmentId);
            // getMapAsync must be called from the main thread, so it is posted to the activity's
            // UI thread.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.getMapAsync(readyCallback);
                }
            });
        } else {
            final MapFragment fragment =
                    (MapFragment) currentActivity.getFragmentManager().findFragmentById(fragmentId);
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.getMapAsync(readyCallback);
                }
            });
        }

        // Waits on this thread until the callback delivers a bitmap or timeout ms pass. With the
        // default 15000 this is at most about 15 s.
        long started = System.currentTimeMillis();
        while (snapshot[0] == null) {
            if (System.currentTimeMillis() - started > timeout) {
                break;
            }
        }

        // On timeout no checkpoint is sent; the exception goes to the caller instead.
        if (snapshot[0] == null) {
            throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
        }

        // Perform screen validation
        super.checkWindowBase(new ImageProvider() {
            // The checkpoint image is only the map snapshot, not the whole screen.
            public String getImage() {
                return ImageUtils.bitmapToString(snapshot[0]);
            }
        }, tag, false);
    }

    /**
     * Visually validates the Google Maps View specified by its ID.
     * @param mapViewId android.support.annotation.IdRes
     */
    public void checkGoogleMapView(int mapViewId) {
        // Default wait for the map snapshot is 15000 ms.
        checkGoogleMapView(mapViewId, null, 15000);
    }

    /**
     * Visually validates the Google Maps View specified by its ID.
     * @param mapViewId android.support.annotation.IdRes
     * @param timeout Snapshot execution timeout
     */
    public void checkGoogleMapView(int mapViewId, long timeout) {
        checkGoogleMapView(mapViewId, null, timeout);
    }

    /**
     * Visually validates the Google Maps View specified by its ID.
     * @param mapViewId android.support.annotation.IdRes
     * @param tag An optional tag to be associated with the validation checkpoint.
     */
    public void checkGoogleMapView(int mapViewId, String tag) {
        checkGoogleMapView(mapViewId, tag, 15000);
    }

    /**
     * Visually validates the Google Maps View specified by its ID.
     * @param mapViewId android.support.annotation.IdRes
     * @param tag An optional tag to be associated with the validation checkpoint.
     * @param timeout Snapshot execution timeout
     */
    @SuppressLint("DefaultLocale")
    public void checkGoogleMapView(int mapViewId, String tag, long timeout) {
        if (getIsDisabled()) {
            mLogger.log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", mapViewId, tag));
            return;
        }

        mLogger.verbose(String.format("CheckGoogleMapView([%d], '%s')", mapViewId, tag));

        // Looking for the MapView in the current activity
        final Activity currentActivity = EspressoHelper.getCurrentActivity();
        // A view with this id that is not a MapView causes a ClassCastException here.
        final MapView view = (MapView) currentActivity.findViewById(mapViewId);
        if (view == null) {
            throw new ObjectNotFoundException("Can not find MapView with id " + mapViewId);
        }
        final Bitmap[] snapshot = {null};

        OnMapReadyCallback readyCallback = new OnMapReadyCallback() {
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

        // getMapAsync must be called from the main thread, so it is posted to the UI thread.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.getMapAsync(readyCallback);
            }
        });

        // Same polling as in checkGoogleMapFragment: waits for the snapshot callback for at most
        // timeout ms.
        long started = System.currentTimeMillis();
        while (snapshot[0] == null) {
            if (System.currentTimeMillis() - started > timeout) {
                break;
            }
        }

        if (snapshot[0] == null) {
            throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
        }

        // Perform screen validation
        super.checkWindowBase(new ImageProvider() {
            public String getImage() {
                return ImageUtils.bitmapToString(snapshot[0]);
            }
        }, tag, false);
    }

    private Bitmap getViewBitmap(View view) {
        // ARGB_8888 uses 4 bytes per pixel. For example, a 1080x5000 scroll content takes
        // 1080*5000*4 = 21,600,000 bytes.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Paint paint = new Paint();
        // The bitmap is filled white first, so transparent areas of the view come out white rather
        // than transparent.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        view.draw(canvas);

        return returnedBitmap;
    }

    @Override
    protected EyesScreenshot getScreenshot() {
        mLogger.verbose("getScreenshot()");

        ScreenshotProvider provider;

        // The provider is picked only by this flag.
        if (forceFullPageScreenshot) {
            mLogger.verbose("Frame screenshot requested");
            provider = new ScrollingScreenshotProvider();
        } else {
            mLogger.verbose("Full page screenshot requested");
            provider = new FullPageScreenshotProvider();
        }

        return new Base64Screenshot(mLogger, provider.getImage());
    }

    @Override
    protected EyesScreenshot getScreenshot(String image) {
        mLogger.verbose("getScreenshot(Bitmap)");
        // Wraps the given image string as it is; no new capture is taken.
        return new Base64Screenshot(mLogger, image);
    }

    @Override
    protected String getTitle() {
        // The title is the current activity's simple class name.
        return EspressoHelper.getActivityName();
    }
}
