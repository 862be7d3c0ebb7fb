/*
 * Gathers screen facts and takes full-screen or region screenshots of the foreground activity in
 * Espresso tests. Most lookups run as a ViewAction on the root view, which Espresso executes on
 * the UI thread once the app is idle; the result comes back through a one-element array.
 * takeScreenshot draws the decor view, waiting on a latch when called off the UI thread. It then
 * optionally dims the image and pastes a dialog on top, and crops off the status and action bars.
 * Finally it draws any WebView and map onto the cropped copy, at offsets matching that crop. The
 * WebView and map steps poll with ImageUtils.DEFAULT_MATCH_TIME as their limit.
 */
package com.applitools.eyes.android.espresso.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Looper;
import android.support.test.espresso.Espresso;
import android.support.test.espresso.NoMatchingViewException;
import android.support.test.espresso.UiController;
import android.support.test.espresso.ViewAction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.espresso.exceptions.PlayServicesException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.hamcrest.Matcher;

import static android.support.test.espresso.matcher.RootMatchers.isDialog;
import static android.support.test.espresso.matcher.ViewMatchers.isDisplayed;
import static android.support.test.espresso.matcher.ViewMatchers.isRoot;
import static android.support.test.espresso.matcher.ViewMatchers.withClassName;
import static org.hamcrest.core.StringEndsWith.endsWith;

class ScreenCaptureUtils {

    private static final String TAG = ScreenCaptureUtils.class.getSimpleName();

    /**
     * Get device screen size
     *
     * @return return screen size of device
     */
    static int[] getScreenSize() {
        // Returns {width, height} in pixels of the default display; the array is filled before
        // perform() returns because Espresso runs the action synchronously.
        final int[] screenSize = new int[2];
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // If the root is not displayed, Espresso rejects the action with an exception
                // instead of running it.
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device screen size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivity(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                DisplayMetrics metrics = getDisplayMetrics(activity);
                screenSize[0] = metrics.widthPixels;
                screenSize[1] = metrics.heightPixels;
            }

        });
        return screenSize;
    }

    /**
     * Default-display metrics for an activity; getViewportSize and getScreenHeight read the same
     * metrics inline.
     */
    static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Get device viewport size
     *
     * @return return viewport size of device
     */
    static int[] getViewportSize() {
        // Like getScreenSize but subtracts the status bar height, for example 1920 - 63 = 1857 for
        // a 1920 px display with a 63 px status bar; the action bar is not subtracted.
        final int[] screenSize = new int[2];
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device viewport size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivity(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                screenSize[0] = metrics.widthPixels;
                screenSize[1] = metrics.heightPixels - getStatusBarHeight(activity);
            }
        });
        return screenSize;
    }

    /**
     * Get foreground activity
     */
    static Activity getCurrentActivity() {
        // Returns null when no activity can be resolved from the root view, since this action,
        // unlike the others, does not throw in that case.
        final Activity[] activity = {null};
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device screen size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                activity[0] = getActivity(view);
            }
        });
        return activity[0];
    }

    static Activity getActivity(View view) {
        // From API 24 on, the activity comes from the context of the android.R.id.content view
        // under the given view, and null is returned when that context chain holds no Activity;
        // below API 24 it comes from the view's own context, and a missing activity throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getActivityFromContext(view.findViewById(android.R.id.content).getContext());
        } else {
            Activity activity = getActivityFromContext(view.getContext());
            if (activity == null) {
                throw new IllegalStateException("Could not get activity!");
            }
            return activity;
        }
    }

    /**
     * Looks the id up in the current activity and returns null when the activity has no such view;
     * a NoMatchingViewException from Espresso is turned into ObjectNotFoundException.
     */
    static View findViewById(final int id) {
        final View[] view = {null};
        try {
            Espresso.onView(isRoot()).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Find view by getId";
                }

                @Override
                public void perform(UiController uiController, View v) {
                    Activity activity = getActivity(v);
                    if (activity == null) {
                        throw new IllegalStateException("Could not get activity!");
                    }
                    view[0] = activity.findViewById(id);
                    // A ScrollView or NestedScrollView is swapped for its first child, which holds
                    // the scrolled content and can be taller than the container; getChildAt
                    // returns null when it has no children.
                    if (view[0] instanceof ScrollView) {
                        view[0] = ((ScrollView)view[0]).getChildAt(0);
                    } else if (view[0] instanceof NestedScrollView) {
                        view[0] = ((NestedScrollView)view[0]).getChildAt(0);
                    }
                }
            });
        } catch (NoMatchingViewException e) {
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", id));
        }
        return view[0];
    }

    /**
     * Runs on the single view the matcher selects. Espresso throws NoMatchingViewException when
     * nothing matches, and that is rethrown as ObjectNotFoundException. Several matches raise a
     * different exception, which passes through.
     */
    static View findViewByMatcher(final Matcher matcher) {
        final View[] view = {null};
        try {
            Espresso.onView(matcher).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "";
                }

                @Override
                public void perform(UiController uiController, View v) {
                    // The found view is made non-focusable, and that change is not undone here.
                    v.setFocusable(false);
                    view[0] = v;
                }
            });
        } catch (NoMatchingViewException e) {
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", matcher));
        }
        return view[0];
    }

    /**
     * Get device screen height
     *
     * @return return screen height of device
     */
    static int getScreenHeight(Activity activity) {
        // Used by takeScreenshot as the height of the crop it cuts from the decor view image.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity; returns
     * null for a null context or when the chain ends at a context that is neither.
     */
    private static Activity getActivityFromContext(Context context) {
        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
            return getActivityFromContext(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /**
     * Simple class name of the foreground activity, read on the UI thread through the root view.
     */
    static String getActivityName() {
        final String[] activityName = {""};
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get activity name";
            }

            @Override
            public void perform(UiController uiController, View v) {
                Activity activity = getActivity(v);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                activityName[0] = activity.getClass().getSimpleName();
            }
        });
        return activityName[0];
    }

    static String getApplicationName() {
        final String[] applicationName = {""};
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get application name";
            }

            @Override
            public void perform(UiController uiController, View v) {
                Activity activity = getActivity(v);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }

                int appNameId = activity.getApplicationInfo().labelRes;
                // labelRes is 0 when the label is a literal string rather than a resource.
                applicationName[0] = appNameId == 0 ? activity.getApplicationInfo().nonLocalizedLabel.toString() : activity.getString(appNameId);
            }
        });
        return applicationName[0];
    }

    /**
     * Reads the platform dimension named status_bar_height; getIdentifier gives 0 when it is
     * absent, and then 0 is returned. The value comes from a resource, not a measurement, so it is
     * the same whether or not the bar is showing.
     */
    static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Height comes from the theme's actionBarSize attribute, not from the bar view, and only when
     * the support bar (AppCompatActivity) or the framework bar (other activities) exists and is
     * showing; otherwise 0. For example, 56dp at density 3.0 converts to 168 px.
     */
    static int getActionBarHeight(Activity activity) {
        int height = 0;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null && appCompatActivity.getSupportActionBar().isShowing()) {
                TypedValue vals = new TypedValue();
                if (appCompatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, vals, true)) {
                    height = TypedValue.complexToDimensionPixelSize(vals.data, activity.getResources().getDisplayMetrics());
                }
            }
        } else {
            if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
                TypedValue vals = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, vals, true)) {
                    height = TypedValue.complexToDimensionPixelSize(vals.data, activity.getResources().getDisplayMetrics());
                }
            }
        }
        return height;
    }


    /**
     * Root view of a dialog window, or null when there is none: Espresso throws when no root
     * matches isDialog, and every exception caught here maps to null.
     */
    static View getDialogView() {
        try {
            final View[] dialogView = {null};
            Espresso.onView(isRoot()).inRoot(isDialog()).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Get device screen size";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    dialogView[0] = view;
                }
            });
            return dialogView[0];
        } catch (Exception e) {
            return null;
        }
    }

    static Bitmap takeScreenshot(final Activity activity, boolean includeStatusBar, boolean includeActionBar, boolean includeDialogs) throws IOException {
        // Caret hiding is posted to the UI thread first, so when this runs off that thread those
        // requests are queued ahead of the draw posted below.
        hideEditCursors(activity);
        View view = activity.getWindow().getDecorView();
        // Sized to the decor view, which covers the whole window, including the status and action
        // bar areas.
        Bitmap screenShot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // On the main thread the draw happens directly; elsewhere it is posted and this thread
        // blocks on the latch. The countdown sits in finally, so a draw that throws still releases
        // the caller, leaving a partly drawn or empty bitmap.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            activity.getWindow().getDecorView().draw(new Canvas(screenShot));
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            final Bitmap target = screenShot;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().getDecorView().draw(new Canvas(target));
                    } catch (Exception ignored) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }
        // With a dialog showing, the whole screenshot is first dimmed by the translucent layer at
        // (0, 0). The dialog's padding-trimmed capture is then pasted at its screen location plus
        // its left and top padding.
        if (includeDialogs) {
            View dialogView = getDialogView();
            if (dialogView != null) {
                int[] viewBounds = new int[2];
                dialogView.getLocationOnScreen(viewBounds);
                Bitmap composedBackImage = ImageUtils.overlay(screenShot, ImageUtils.getDarkenedBackground(screenShot.getWidth(), screenShot.getHeight()), 0, 0);
                screenShot = ImageUtils.overlay(composedBackImage, ImageUtils.getDialogBitmap(dialogView),
                        viewBounds[0] + dialogView.getPaddingLeft(),
                        viewBounds[1] + dialogView.getPaddingTop());
            }
        }
        Bitmap bitmap;
        // Excluding the status bar cuts its height off the top, plus the action bar height when
        // that is excluded too; excluding only the action bar crops nothing. For example, with a
        // 1920 px screen and bars of 63 and 168 px, 1689 rows are kept starting at y 231, and
        // createBitmap throws if that range runs past the decor view's height.
        if (!includeStatusBar) {
            int statusBarHeight = ScreenCaptureUtils.getStatusBarHeight(activity);
            if (!includeActionBar) {
                int actionBarHeight = ScreenCaptureUtils.getActionBarHeight(activity);
                statusBarHeight += actionBarHeight;
            }
            bitmap = Bitmap.createBitmap(screenShot, 0, statusBarHeight, screenShot.getWidth(), ScreenCaptureUtils.getScreenHeight(activity) - statusBarHeight);
        } else {
            bitmap = Bitmap.createBitmap(screenShot, 0, 0, screenShot.getWidth(), ScreenCaptureUtils.getScreenHeight(activity));
        }
        // The WebView and map content are drawn onto the already cropped bitmap. Each computes its
        // own y offset from screen coordinates. The crop may be immutable, so a mutable copy is
        // used.
        bitmap = bitmap.copy(bitmap.getConfig(), true);
        drawWebView(activity, includeStatusBar, includeActionBar, bitmap);
        drawMaps(activity, includeStatusBar, includeActionBar, bitmap);
        return bitmap;
    }

    /**
     * Returns {screen x, screen y, width, height}; x and y are absolute screen coordinates, which
     * the draw helpers shift into the cropped screenshot's coordinates.
     */
    static int[] getViewBounds(View view) {
        int[] viewBounds = new int[4];
        int[] viewCoordinates = new int[2];
        view.getLocationOnScreen(viewCoordinates);
        viewBounds[0] = viewCoordinates[0];
        viewBounds[1] = viewCoordinates[1];
        viewBounds[2] = view.getWidth();
        viewBounds[3] = view.getHeight();
        return viewBounds;
    }

    /**
     * Uses the same draw path as takeScreenshot, without dialogs, bar cropping or WebView and map
     * drawing; the region is in decor-view coordinates. A width of 0 means the full decor width,
     * and the height has no such default.
     */
    static Bitmap captureRegion(final Activity activity, Region region) throws IOException {
        hideEditCursors(activity);
        View view = activity.getWindow().getDecorView();
        final Bitmap screenShot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            activity.getWindow().getDecorView().draw(new Canvas(screenShot));
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().getDecorView().draw(new Canvas(screenShot));
                    } catch (Exception ignored) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }
        int width = region.getWidth();
        if (width == 0) width = view.getWidth();
        return Bitmap.createBitmap(screenShot, region.getLeft(), region.getTop(), width, region.getHeight());
    }

    /**
     * Finds a map view and draws the map's snapshot into output at its screen position, shifted by
     * the cropped bars. The caller's thread spins until the snapshot is drawn or
     * DEFAULT_MATCH_TIME passes, and on timeout the method returns without the map and without an
     * error. A missing maps library surfaces as NoClassDefFoundError, which only prints a warning.
     */
    static void drawMaps(final Activity activity, final boolean includeStatusBar, final boolean includeActionBar, final Bitmap output) throws ObjectNotFoundException {
        View view = null;
        // Set once a map snapshot has been drawn into the output
        final Bitmap[] snapshot = {null};
        try {
            // The matcher compares the end of the class name, so an unrelated class whose name
            // ends with MapView can also match; the instanceof test below sends such a view to the
            // fragment branch.
            view = findViewByMatcher(withClassName(endsWith(MapView.class.getSimpleName())));
        } catch (ObjectNotFoundException e) {
            view = null;
        } catch (NoClassDefFoundError e) {
            warnMissingPlayServices();
        }
        if (view != null && view instanceof MapView) {
            final int[] bounds = ScreenCaptureUtils.getViewBounds(view);
            // Three callbacks chain on the UI thread: map ready, then map loaded, then snapshot
            // ready; only the last one draws into output and sets the flag that ends the wait.
            final OnMapReadyCallback callback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    Canvas canvas = new Canvas(output);
                                    // Converts the map's screen top into output coordinates by
                                    // subtracting each bar the crop removed (the action bar only
                                    // together with the status bar). For example, a map at screen
                                    // y 400, with a 63 px status bar and a 168 px action bar both
                                    // excluded, is drawn at y 169.
                                    int y = bounds[1] - (includeStatusBar ? 0 : ScreenCaptureUtils.getStatusBarHeight(activity)) - (includeStatusBar || includeActionBar ? 0 : ScreenCaptureUtils.getActionBarHeight(activity));
                                    canvas.drawBitmap(bitmap, bounds[0], y, null);
                                    snapshot[0] = output;
                                }
                            });
                        }
                    });
                }
            };
            final View finalView = view;
            // getMapAsync is called on the UI thread, and the callbacks arrive there too while
            // this thread spins below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MapView) finalView).getMapAsync(callback);
                }
            });
            // Spins without sleeping until snapshot[0] is set by the snapshot callback or
            // DEFAULT_MATCH_TIME ms have passed.
            long startTime = System.currentTimeMillis();
            for (; ; ) {
                if (snapshot[0] != null) break;
                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime > ImageUtils.DEFAULT_MATCH_TIME) {
                    break;
                }
            }
        } else {
            // Fallback when no MapView was found: looks through the support fragments of a
            // FragmentActivity, and returns at once when the list is null or empty.
            if (activity instanceof FragmentActivity) {
                List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if (fragments == null || fragments.isEmpty()) return;
                for (Fragment fragment : fragments) {
                    try {
                        if (fragment instanceof SupportMapFragment) {
                            // The fragment's view gives the on-screen position, and its y is
                            // shifted into output coordinates the same way as in the MapView
                            // branch.
                            final int[] bounds = ScreenCaptureUtils.getViewBounds(fragment.getView());
                            final OnMapReadyCallback callback = new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(final GoogleMap googleMap) {
                                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                        @Override
                                        public void onMapLoaded() {
                                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

                                                @Override
                                                public void onSnapshotReady(Bitmap bitmap) {
                                                    Canvas canvas = new Canvas(output);
                                                    int y = bounds[1] - (includeStatusBar ? 0 : ScreenCaptureUtils.getStatusBarHeight(activity)) - (includeStatusBar || includeActionBar ? 0 : ScreenCaptureUtils.getActionBarHeight(activity));
                                                    canvas.drawBitmap(bitmap, bounds[0], y, null);
                                                    snapshot[0] = output;
                                                }
                                            });
                                        }
                                    });
                                }
                            };
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SupportMapFragment) fragment).getMapAsync(callback);
                                }
                            });
                            long startTime = System.currentTimeMillis();
                            for (; ; ) {
                                if (snapshot[0] != null) break;
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                if (elapsedTime > ImageUtils.DEFAULT_MATCH_TIME) {
                                    break;
                                }
                            }
                            // Only the first SupportMapFragment is handled, whether or not its
                            // snapshot arrived in time.
                            break;
                        }
                    } catch (NoClassDefFoundError e) {
                        warnMissingPlayServices();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reloads the WebView found by class-name suffix and waits for its page to finish. It then
     * draws the view at its measured size on the calling thread and paints that image into output
     * at its screen position, shifted by the cropped bars. Returns without change when no such
     * view is found.
     */
    static void drawWebView(final Activity activity, final boolean includeStatusBar, final boolean includeActionBar, Bitmap output) {
        View view;
        try {
            view = findViewByMatcher(withClassName(endsWith(WebView.class.getSimpleName())));
        } catch (ObjectNotFoundException e) {
            view = null;
        }
        if (view != null && view instanceof WebView) {
            final int[] bounds = ScreenCaptureUtils.getViewBounds(view);
            final WebView webView = (WebView) view;
            final boolean[] loaded = new boolean[]{false};
            // The app's own client (readable from API 26 on) and JavaScript setting, put back after
            // the capture.
            final WebViewClient[] appClient = new WebViewClient[]{null};
            final boolean[] appJavaScript = new boolean[]{false};
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaded[0] = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appClient[0] = webView.getWebViewClient();
                    appJavaScript[0] = webView.getSettings().getJavaScriptEnabled();
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            loaded[0] = false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            loaded[0] = true;
                        }
                    });
                    // The layer type stays on the app's WebView after capture.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    webView.loadUrl(webView.getUrl());
                }
            });
            // Polls until onPageFinished sets the flag or DEFAULT_MATCH_TIME ms pass; in both
            // cases the success log line is written and the view is drawn as it stands.
            if (!loaded[0]) {
                long startTime = System.currentTimeMillis();
                for (; ; ) {
                    if (loaded[0]) break;
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (elapsedTime > ImageUtils.DEFAULT_MATCH_TIME) {
                        Log.d(TAG, "Failed to grab screenshot from WebView");
                        break;
                    }
                }
                Log.d(TAG, "Screenshot is grabbed from WebView");
            }
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            // Uses the measured size rather than the visible area; the canvas over output clips
            // whatever falls beyond its edges.
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(returnedBitmap);
            final Paint paint = new Paint();
            c.drawBitmap(returnedBitmap, 0, returnedBitmap.getHeight(), paint);
            view.draw(c);
            final Canvas webViewCanvas = new Canvas(output);
            // For example, a WebView at screen y 300 with the status bar (63 px) excluded but the
            // action bar kept is drawn at y 300 - 63 = 237.
            int y = bounds[1] - (includeStatusBar ? 0 : ScreenCaptureUtils.getStatusBarHeight(activity)) - (includeStatusBar || includeActionBar ? 0 : ScreenCaptureUtils.getActionBarHeight(activity));
            webViewCanvas.drawBitmap(returnedBitmap, bounds[0], y, null);
            view.setDrawingCacheEnabled(false);
            // Puts back the app's JavaScript setting, and its client when one was read on API 26
            // and later.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appClient[0] != null) webView.setWebViewClient(appClient[0]);
                    webView.getSettings().setJavaScriptEnabled(appJavaScript[0]);
                }
            });
        }
    }

    /**
     * Prints the stack trace of a new exception whose message names the maps dependency; nothing
     * is thrown, so capture goes on without maps.
     */
    private static void warnMissingPlayServices() {
        PlayServicesException playServicesException =
                new PlayServicesException("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        playServicesException.printStackTrace();
    }

    /**
     * Collects EditText views under the first child of the content view, using ViewsUtils.findAll
     * with an EditText class filter, and posts a caret-hide for each; the carets are not shown
     * again afterwards.
     */
    private static void hideEditCursors(final Activity activity) {
        ViewGroup parentView = (ViewGroup) ((ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT))
                .getChildAt(0);
        List<Class> filter = new ArrayList<>();
        filter.add(EditText.class);
        List<View> views = ViewsUtils.findAll(parentView, filter);
        for (final View view : views) {
            if (view instanceof EditText) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText) view).setCursorVisible(false);
                    }
                });

            }
        }
    }
}
