/*
 * Static helpers that read screen, activity and app details and take bitmap screenshots for the
 * visual checks in Eyes. Most queries run a small ViewAction on the root view through Espresso,
 * which executes it on the UI thread and returns only after it finishes. Each action writes its
 * result into a one-element final array that the caller then returns. The activity is found by
 * unwrapping the view's context chain. Captures draw the decor view into a bitmap on the UI
 * thread, crop off the status bar and optionally the action bar, then paint a Google Map snapshot
 * over the map's area, waiting up to 15 seconds for it.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.support.test.espresso.Espresso;
import android.support.test.espresso.NoMatchingViewException;
import android.support.test.espresso.UiController;
import android.support.test.espresso.ViewAction;
import android.support.test.espresso.matcher.ViewMatchers;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.hamcrest.Matcher;
import org.hamcrest.core.StringEndsWith;

/**
 * Declared abstract and holding only static methods, so it is never instantiated directly.
 */
abstract class EspressoHelper {

    @SuppressWarnings("deprecation")
    static int[] getDeviceViewportSize() {

        // A final one-element array lets the anonymous action write results that this method reads
        // after perform returns.
        final int[] sizes = new int[2];

        Espresso.onView(ViewMatchers.isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // If the root is not displayed, Espresso rejects the action and throws, so nothing
                // is measured.
                return ViewMatchers.isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device viewport size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromView(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                sizes[0] = metrics.widthPixels;
                // We must subtract the status bar height from the screenshot size, as different devices have different
                // heights for status bars.
                sizes[1] = metrics.heightPixels - getStatusBarHeight(activity);
            }
        });

        // For example, 1080x1920 metrics and a 63 px status bar give {1080, 1857};
        // Eyes.getViewportSize builds its RectangleSize from these two values.
        return sizes;
    }

    /**
     * Unlike the other queries, this does not null-check the result, so it can return null when no
     * activity is found in the context chain on N and later.
     */
    static Activity getCurrentActivity() {
        final Activity[] activities = {null};
        Espresso.onView(ViewMatchers.isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return ViewMatchers.isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device screen size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                activities[0] = getActivityFromView(view);
            }
        });
        return activities[0];
    }

    /**
     * On N and later, the context of the android.R.id.content view is unwrapped and null may be
     * returned, so callers check for it. Earlier versions unwrap the root view's own context and
     * throw if it yields no activity.
     */
    private static Activity getActivityFromView(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getActivityFromContext(view
                    .findViewById(android.R.id.content).getContext());
        }

        Activity activity = getActivityFromContext(view.getContext());
        if (activity == null) {
            throw new IllegalStateException("Could not get activity!");
        }
        return activity;
    }

    /**
     * The action only records the view Espresso matched. A missing match becomes
     * ObjectNotFoundException. A view that matches but is not displayed fails the isDisplayed
     * constraint and surfaces as Espresso's own exception instead.
     */
    static View findViewByMatcher(Matcher matcher) {
        final View[] views = {null};

        try {
            Espresso.onView(matcher).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return ViewMatchers.isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    views[0] = view;
                }
            });
        } catch (NoMatchingViewException e) {
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", matcher));
        }

        return views[0];
    }

    /**
     * Full display height in pixels, status bar included; captureActivityBitmap uses it as the
     * crop bottom so that rows below the window are dropped.
     */
    static int getWindowHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Walks base contexts recursively until an Activity is reached. It returns null for a null
     * context, or for a context that is neither an Activity nor a ContextWrapper.
     */
    private static Activity getActivityFromContext(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivityFromContext(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Returns the simple class name, for example "MainActivity" for a.b.MainActivity;
     * Eyes.getTitle uses it as the checkpoint title.
     */
    static String getActivityName() {
        final String[] names = {""};
        Espresso.onView(ViewMatchers.isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return ViewMatchers.isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get activity name";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromView(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                names[0] = activity.getClass().getSimpleName();
            }
        });
        return names[0];
    }

    /**
     * Used by Eyes.open(testName) to supply the application name when none is given.
     */
    static String getApplicationName() {
        final String[] names = {""};
        Espresso.onView(ViewMatchers.isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return ViewMatchers.isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get application name";
            }

            @Override
            public void perform(UiController uiController, View view) {
                // From N on the root view's context does not unwrap to the activity, so the
                // content-view lookup of getActivityFromView is used.
                Activity activity = getActivityFromView(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                int stringId = activity.getApplicationInfo().labelRes;
                // labelRes is 0 when the label is not a string resource; the literal label is
                // used then, as getString(0) would throw Resources.NotFoundException.
                names[0] = stringId == 0 ? activity.getApplicationInfo().nonLocalizedLabel.toString()
                        : activity.getString(stringId);
            }
        });
        return names[0];
    }

    // Reads the system status bar height resource, 0 if it is not defined.
    static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the named resource is absent, and valid ids are positive,
        // so the check below leaves the height at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Height of the action bar if it is shown, 0 otherwise.
    private static int getActionBarHeight(Activity activity) {
        // AppCompatActivity keeps its bar in the support action bar, so that one is checked there;
        // other activities use the platform bar. In both cases a hidden or missing bar counts as
        // 0.
        int actionBarHeight = 0;

        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity= (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null &&
                    appCompatActivity.getSupportActionBar().isShowing()) {
                TypedValue tv = new TypedValue();
                // resolveAttribute returns false when the theme lacks actionBarSize, and the
                // height then stays 0; for example, 56 dp at density 3.0 yields 168 px.
                if (appCompatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        } else if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        }

        return actionBarHeight;
    }

    // Draws the activity's decor view into a bitmap on the UI thread and crops it to the window.
    static Bitmap captureActivityBitmap(final Activity activity, boolean withStatusBar, boolean withActionbar) throws IOException {
        Bitmap bitmap;
        final Bitmap screenshot;

        View view = activity.getWindow().getDecorView();
        // The bitmap matches the decor view size; a decor view not yet laid out has width 0, and
        // Bitmap.createBitmap rejects zero sizes.
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        // Drawing has to happen on the UI thread. When the caller is already on it, drawing runs
        // directly, because posting to it and then waiting on the latch would block that same
        // thread forever.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            activity.getWindow().getDecorView().draw(new Canvas(screenshot));
        } else {
            // The latch is counted down in finally, so the waiting thread is released even if draw
            // throws; such a failure leaves the bitmap unpainted.
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().getDecorView().draw(new Canvas(screenshot));
                    } catch (Exception e) {
                    } finally {
                        latch.countDown();
                    }
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting is rethrown unchecked, so the caller gets no partial
                // image.
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }

        // With a 63 px status bar, a 168 px action bar and a 1920 px window, offset is 231, so
        // rows 231 to 1919 are kept, 1689 high. When withStatusBar is true, the action bar is
        // never removed, whatever withActionbar says.
        if (!withStatusBar) {
            int offset = getStatusBarHeight(activity);
            if (!withActionbar) {
                offset += getActionBarHeight(activity);
            }

            // Removing status bar and action bar (if defined) from the screenshot.
            bitmap = Bitmap.createBitmap(screenshot,
                    0, offset,
                    screenshot.getWidth(), getWindowHeight(activity) - offset
            );
        } else {
            // Cropping screenshot by window size.
            bitmap = Bitmap.createBitmap(screenshot, 0, 0, screenshot.getWidth(), getWindowHeight(activity));
        }

        // Paints map snapshots onto this bitmap in place, before it is returned. The cropped bitmap
        // may be immutable, so a mutable copy is drawn on and returned.
        bitmap = bitmap.copy(bitmap.getConfig(), true);
        // This may block the caller for up to 15 seconds while a map snapshot is awaited.
        drawGoogleMapOverlays(activity, withStatusBar, withActionbar, bitmap);

        return bitmap;
    }

    /**
     * Returns {left, top, width, height}, with the position in screen coordinates from
     * getLocationOnScreen.
     */
    private static int[] getViewBounds(View view) {
        int[] bounds = new int[4];
        // Getting a view bounds.
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        bounds[0] = pos[0];
        bounds[1] = pos[1];
        bounds[2] = view.getWidth();
        bounds[3] = view.getHeight();
        return bounds;
    }

    // Captures a particular region of the current activity.
    // The code of this method is very similar to the logic of method captureActivityBitmap
    static Bitmap captureRegionBitmap(final Activity activity, Region region) throws IOException {
        final Bitmap screenshot;

        View view = activity.getWindow().getDecorView();
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        if (Looper.getMainLooper() == Looper.myLooper()) {
            activity.getWindow().getDecorView().draw(new Canvas(screenshot));
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getWindow().getDecorView().draw(new Canvas(screenshot));
                    } catch (Exception e) {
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

        // A width of 0 means the full decor view width, while the height is used as given. For
        // example, left 0, top 100, width 0 and height 500 on a 1080-wide view give a 1080x500
        // image starting at row 100, in decor coordinates with no status bar offset.
        int width = region.getWidth();
        if (width == 0) {
            width = view.getWidth();
        }
        return Bitmap.createBitmap(screenshot, region.getLeft(), region.getTop(), width, region.getHeight());
    }

    /**
     * Looks first for a view whose class name ends with MapView; if none is a MapView, it takes
     * the activity's first SupportMapFragment. Either way, getMapAsync is posted to the UI thread.
     * The callbacks then wait for the map to load, take a snapshot and draw it onto target at the
     * map's position. The calling thread polls until that happens.
     */
    private static void drawGoogleMapOverlays(final Activity activity, final boolean includeStatusBar, final boolean includeActionBar, final Bitmap target) throws ObjectNotFoundException {
        View mapView = null;
        boolean screenshotNeeded = false;
        // The snapshot callback sets this slot, and the polling loop at the end watches it to know
        // the overlay was drawn.
        final Bitmap[] done = {null};

        try {
            // Only the absence of a match is ignored here; Espresso's other failures still
            // propagate.
            mapView = findViewByMatcher(ViewMatchers.withClassName(StringEndsWith.endsWith(MapView.class.getSimpleName())));
        } catch (ObjectNotFoundException ignored) {} // It means there is no GoogleMap in the view

        if (mapView != null && mapView instanceof MapView) {
            final int[] mapBounds = getViewBounds(mapView);

            final MapView view = (MapView) mapView;
            final OnMapReadyCallback callback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    Canvas canvas = new Canvas(target);
                                    // The shift repeats the crop made in captureActivityBitmap. A
                                    // map at screen y 300, with a 63 px status bar and a 168 px
                                    // action bar both excluded, is drawn at y 69.
                                    int shift = mapBounds[1];
                                    if (!includeStatusBar) {
                                        shift -= getStatusBarHeight(activity);
                                    }
                                    if (!includeStatusBar && !includeActionBar) {
                                        shift -= getActionBarHeight(activity);
                                    }
                                    canvas.drawBitmap(bitmap, mapBounds[0], shift, null);
                                    done[0] = target;
                                }
                            });
                        }
                    });
                }
            };

            screenshotNeeded = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.getMapAsync(callback);
                }
            });
        } else if (activity instanceof FragmentActivity) {
            final List<Fragment> fragmentList =
                    ((FragmentActivity) activity).getSupportFragmentManager().getFragments();

            // With no fragments there is nothing to wait for, so the method returns without
            // polling.
            if (fragmentList == null || fragmentList.isEmpty()) return;

            for (final Fragment fragment : fragmentList) {
                if (fragment instanceof SupportMapFragment) {
                    final int[] mapBounds = getViewBounds(fragment.getView());

                    final OnMapReadyCallback callback = new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                        @Override
                                        public void onSnapshotReady(Bitmap bitmap) {
                                            Canvas canvas = new Canvas(target);
                                            int shift = mapBounds[1];
                                            if (!includeStatusBar) {
                                                shift -= getStatusBarHeight(activity);
                                            }
                                            if (!includeStatusBar && !includeActionBar) {
                                                shift -= getActionBarHeight(activity);
                                            }
                                            canvas.drawBitmap(bitmap, mapBounds[0], shift, null);
                                            done[0] = target;
                                        }
                                    });
                                }
                            });
                        }
                    };

                    screenshotNeeded = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((SupportMapFragment)fragment).getMapAsync(callback);
                        }
                    });
                    // Only the first SupportMapFragment found is drawn; any later ones are left as
                    // the decor view drew them.
                    break;
                }
            }
        }

        // Spins on the wall clock for up to 15000 ms. On timeout it returns silently and the
        // bitmap keeps whatever the decor view drew.
        if (screenshotNeeded) {
            long started = System.currentTimeMillis();
            while (done[0] == null) {
                if (System.currentTimeMillis() - started > 15000) {
                    break;
                }
            }
        }
    }

    /**
     * Reads versionName of the package named in the literal. If that package is not installed, the
     * stack trace is printed and null is returned, so Eyes.getBaseAgentId then yields
     * "eyes.android.espresso/null".
     */
    static String getAppVersion() {
        final String[] appVersion = {null};

        Espresso.onView(ViewMatchers.isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return ViewMatchers.isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device viewport size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromView(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }

                PackageInfo packageInfo = null;
                try {
                    packageInfo = activity.getPackageManager().getPackageInfo(
                            "com.applitools.eyes.android.espresso", 0
                    );
                    appVersion[0] = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return appVersion[0];
    }
}
