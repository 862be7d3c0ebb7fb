/*
 * Gathers device, activity and screen data for Espresso tests and renders screenshots of the
 * current activity. Most queries run a one-off ViewAction on the root view through
 * onView(isRoot()).perform. That action runs on the UI thread and writes into a final one-element
 * array, which the caller reads once perform has returned. The activity is found by unwrapping the
 * view's Context through its ContextWrapper layers. captureScreenshot draws the decor view into a
 * bitmap on the UI thread and can overlay a dialog layer. It then crops the status and app bars
 * and paints map snapshots over any map it finds before returning.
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
import android.support.test.espresso.NoMatchingViewException;
import android.support.test.espresso.UiController;
import android.support.test.espresso.ViewAction;
import android.support.test.espresso.matcher.RootMatchers;
import android.support.test.espresso.matcher.ViewMatchers;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.espresso.exceptions.PlayServicesException;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.hamcrest.Matcher;
import org.hamcrest.core.StringEndsWith;

import static android.support.test.espresso.Espresso.onView;
import static android.support.test.espresso.matcher.ViewMatchers.isDisplayed;
import static android.support.test.espresso.matcher.ViewMatchers.isRoot;

/**
 * Holds only static helpers; because the class is abstract, it cannot be instantiated directly.
 */
abstract class DeviceUtils {

    /**
     * Get device screen size
     *
     * @return screen size in px
     */
    public static int[] getScreenSize() {
        // Out parameter with [0] as width and [1] as height; the anonymous action can change a
        // captured local only through an array like this.
        final int[] result = new int[2];

        // perform returns only after the action has run, so result is filled when it is read
        // below. If the root view is not displayed, the constraint check fails and Espresso throws
        // instead of running the action.
        onView(isRoot()).perform(new ViewAction() {

            @Override
            public Matcher<View> getConstraints() {
                // Espresso checks this matcher against the root view before it calls perform.
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device screen size";
            }


            @Override
            public void perform(UiController uiController, View view) {

                Activity activity = getActivityFromViewContext(view);
                // On API 24 and above getActivityFromViewContext does not throw and can return
                // null, so the check is made here.
                if (activity == null)
                    throw new IllegalStateException("Could not get activity!");

                // Full metrics of the default display; no bars are subtracted here, unlike in
                // getViewportSize.
                DisplayMetrics displayMetrics = getDisplayMetrics(activity);
                result[0] = displayMetrics.widthPixels;
                result[1] = displayMetrics.heightPixels;
            }
        });

        return result;
    }

    /**
     * Fills a new DisplayMetrics object from the activity's default display.
     */
    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Get size of viewport
     *
     * @return size of view in pixels
     */
    static int[] getViewportSize() {
        final int[] result = new int[2];

        onView(isRoot()).perform(new ViewAction() {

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

                Activity activity = getActivityFromViewContext(view);
                if (activity == null)
                    throw new IllegalStateException("Could not get activity!");

                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                result[0] = displayMetrics.widthPixels;
                // The viewport height is the display height minus the status bar, for example 1920
                // - 72 = 1848; the app bar is not subtracted.
                result[1] = displayMetrics.heightPixels - getStatusBarHeight(activity);
            }
        });

        return result;
    }

    static Activity getCurrentActivity() {

        // Holds null until perform assigns it; the result can still be null on API 24 and above if
        // no Activity is found.
        final Activity[] result = new Activity[]{null};

        onView(isRoot()).perform(new ViewAction() {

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
                result[0] = getActivityFromViewContext(view);
            }
        });

        return result[0];
    }

    /**
     * Resolves the Activity behind a view by walking its Context. On API 24 and above it starts
     * from the context of the android.R.id.content view and returns whatever scanForActivity
     * gives, which may be null. Below API 24 it starts from the view's own context and throws
     * IllegalStateException when no Activity is found.
     */
    private static Activity getActivityFromViewContext(View i_View)
    {
        if (Build.VERSION.SDK_INT >= 24)
            return scanForActivity(i_View.findViewById(android.R.id.content).getContext());

        Activity activity = scanForActivity(i_View.getContext());

        if (activity == null)
            throw new IllegalStateException("Could not get activity!");

        return activity;
    }

    /**
     * Looks up a view by resource id in the current activity. When that view is a ScrollView or
     * NestedScrollView it returns the first child instead, so callers get the content rather than
     * the clipping container. Returns null if the id is not in the activity's layout.
     */
    static View findView(final int viewId) {

        final View[] findView = {null};
        try {
            onView(isRoot()).perform(new ViewAction() {

                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Find view by id";
                }


                @Override
                public void perform(UiController uiController, View view) {
                    Activity activity = getActivityFromViewContext(view);
                    if (activity == null)
                        throw new IllegalStateException("Could not get activity!");

                    findView[0] = activity.findViewById(viewId);

                    // A scroll container holds one direct child whose size is the full content
                    // size, for example a 3000 px tall list inside a 1500 px tall ScrollView.
                    if (findView[0] instanceof ScrollView) {
                        ScrollView scrollView = (ScrollView) findView[0];
                        findView[0] = scrollView.getChildAt(0);
                    } else if (findView[0] instanceof NestedScrollView) {
                        NestedScrollView nestedScrollView = (NestedScrollView) findView[0];
                        findView[0] = nestedScrollView.getChildAt(0);
                    }
                }
            });
        } catch (NoMatchingViewException ex) {
            // Espresso throws NoMatchingViewException when the root is not matched; it is turned
            // into ObjectNotFoundException, with the id in the message.
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", viewId));
        }
        return findView[0];
    }

    static View findDialog()
    {
        onView(isRoot()).inRoot(RootMatchers.isDialog()).perform(new ViewAction() {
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
                System.out.println(view.getClass().toString());
            }
        });
        return null;
    }
    /**
     * Returns the view that the given matcher selects, captured inside perform. If the matcher
     * selects more than one view, Espresso throws AmbiguousViewMatcherException, which is not
     * caught here.
     */
    static View findView(final Matcher matcher) {
        final View[] findView = {null};
        try {
            onView(matcher).perform(new ViewAction() {

                @Override
                public Matcher<View> getConstraints() {
                    // The matched view must be displayed, so a match that is hidden makes perform
                    // fail rather than return the view.
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "";
                }


                @Override
                public void perform(UiController uiController, View view) {
                    findView[0] = view;
                }
            });
        } catch (NoMatchingViewException ex) {
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", matcher));
        }

        return findView[0];
    }

    /**
     * Full display height in pixels; captureScreenshot uses it as the bottom edge of its crop.
     */
    static int getScreenHeight(Activity activity) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Recursively unwraps ContextWrapper layers, such as a theme wrapper around an activity, until
     * it reaches an Activity. Returns null for null input and when the chain ends in a context
     * that is neither an Activity nor a wrapper, as an application context does.
     */
    private static Activity scanForActivity(Context context) {
        if (context == null)
            return null;
        else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Get current screen name.
     * Screen name is the simple class name of the current activity.
     *
     * @return current screen name
     */
    static String getCurrentScreenName() {

        final String[] name = new String[]{""};

        onView(isRoot()).perform(new ViewAction() {

            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get activity name";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromViewContext(view);
                if (activity == null)
                    throw new IllegalStateException("Could not get activity!");
                // The simple name drops the package, so com.example.MainActivity gives
                // MainActivity.
                name[0] = activity.getClass().getSimpleName();
            }
        });

        return name[0];
    }

    /**
     * Gets  name of current application
     *
     * @return application name
     */
    static String getAppName() {

        final String[] name = new String[]{""};

        onView(isRoot()).perform(new ViewAction() {

            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get application name";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromViewContext(view);
                if (activity == null)
                    throw new IllegalStateException("Could not get activity!");
                // Application label taken from its manifest string resource, or the literal label
                // when there is none (labelRes 0).
                int stringId = activity.getApplicationInfo().labelRes;
                name[0] = stringId == 0 ? activity.getApplicationInfo().nonLocalizedLabel.toString() : activity.getString(stringId);
            }
        });

        return name[0];
    }

    /**
     * Gets height of the status bar
     *
     * @param context context
     * @return height of status bar
     */
    static int getStatusBarHeight(Context context) {
        // Looks up the status bar height by name among the platform's own dimen resources.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for a missing resource, and in that case the result stays 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Gets height of the bar with app name
     *
     * @param activity parent activity
     * @return height of app bar
     */
    private static int getAppBarHeight(Activity activity) {
        // Returns the theme's actionBarSize in pixels only when an action bar exists and is
        // showing; otherwise it returns 0. An AppCompatActivity is checked through
        // getSupportActionBar and any other activity through getActionBar.
        int h = 0;
        boolean showActionBar = false;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null)
                showActionBar = appCompatActivity.getSupportActionBar().isShowing();
            if (showActionBar) {
                TypedValue tv = new TypedValue();
                // resolveAttribute stores the size as a complex dimension, and
                // complexToDimensionPixelSize converts it with the display density; for example
                // 56dp at density 3.0 gives 168 px.
                if (appCompatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    h = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        } else {
            if (activity.getActionBar() != null)
                showActionBar = activity.getActionBar().isShowing();
            if (showActionBar) {
                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    h = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        }

        return h;
    }

    /**
     * Returns the root view of a displayed dialog window, or null when there is none. Espresso
     * throws when no dialog root matches, and every exception is caught here.
     */
    static View getDialogView() {
        try {
            final View[] resultView = {null};
            onView(isRoot()).inRoot(RootMatchers.isDialog()).perform(new ViewAction() {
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
                    resultView[0] = view;
                }
            });

            return resultView[0];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes screenshot by means Android API
     * Thread-safe
     *
     * @param includeAllLayers true: - get screenshot with layouts like Dialog otherwise only screen view will included.
     * @return screenshot as bitmap
     * @throws IOException
     */
    static Bitmap captureScreenshot(final Activity activity, final boolean statusBarVisible, final boolean appBarVisible,  boolean includeAllLayers) throws IOException {
        // The decor view spans the whole window, including the status bar area, so the bitmap
        // starts at window size and is cropped later.
        View view = activity.getWindow().getDecorView();
        Bitmap screenBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A view must be drawn on the UI thread, so the draw runs directly when the caller is
        // already on it and is otherwise posted there while this thread blocks.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Canvas canvas = new Canvas(screenBitmap);
            activity.getWindow().getDecorView().draw(canvas);

        } else {
            // A latch with a count of one lets this thread wait for the posted draw. countDown
            // sits in finally, so a draw that fails still releases the wait and leaves the bitmap
            // partly or wholly blank.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final Bitmap finalBitmap = screenBitmap;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Canvas canvas = new Canvas(finalBitmap);
                        activity.getWindow().getDecorView().draw(canvas);
                    } catch (Exception ignored) {
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            });

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting aborts the capture with an unchecked exception.
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }
        // A dialog lives in its own window, not in the activity's decor view, so it is added by
        // hand. First a darkened layer covering the full bitmap is overlaid, then the dialog
        // bitmap at its screen position.
        if (includeAllLayers) {
            View dialogView = getDialogView();
            if (dialogView != null) {
                int[] location = new int[2];
                dialogView.getLocationOnScreen(location);
                screenBitmap = ImageUtils.overlay(screenBitmap, ImageUtils.getDarkenedBackground(screenBitmap.getWidth(), screenBitmap.getHeight()), 0, 0);
                // Screen location plus padding gives the drawing origin; for example a dialog at
                // (100, 600) with 16 px left and 24 px top padding is drawn at (116, 624).
                screenBitmap = ImageUtils.overlay(screenBitmap, ImageUtils.getDialogBitmap(dialogView), location[0]+dialogView.getPaddingLeft(), location[1]+dialogView.getPaddingTop());
            }
        }

        Bitmap resultBitmap;

        // offsetY is the status bar height, plus the app bar height only when the app bar is
        // hidden as well. For example 72 + 168 = 240 gives a crop 1920 - 240 = 1680 px tall. The
        // app bar is never removed while the status bar is kept.
        if (!statusBarVisible) {
            int offsetY = getStatusBarHeight(activity);
            if(!appBarVisible)
                offsetY= offsetY+ getAppBarHeight(activity);
            int height = getScreenHeight(activity);
            resultBitmap = Bitmap.createBitmap(screenBitmap, 0, offsetY, screenBitmap.getWidth(), height - offsetY);
        } else {
            int height = getScreenHeight(activity);
            // With the status bar kept, only the height is cut, to the display height taken from
            // getScreenHeight.
            resultBitmap = Bitmap.createBitmap(screenBitmap, 0, 0, screenBitmap.getWidth(), height);
        }

        // Runs after cropping because the map offsets subtract the same bar heights. The snapshot
        // is drawn into the given bitmap in place, so a mutable copy of the possibly immutable
        // crop is passed and returned.
        resultBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
        checkActivityForGoogleMaps(activity, statusBarVisible, appBarVisible, resultBitmap);

        return resultBitmap;
    }

    /**
     * Finds view position and dimension
     *
     * @param view view
     * @return 0,1 - position, 2,3 - size (in px)
     */
    private static int[] getViewPositionAndSize(View view) {
        int[] res = new int[4];
        int[] location = new int[2];

        // These are screen coordinates, which count the status bar; that is why the map drawing
        // code subtracts bar heights before painting into a cropped screenshot.
        view.getLocationOnScreen(location);

        res[0] = location[0];
        res[1] = location[1];

        res[2] = view.getWidth();
        res[3] = view.getHeight();

        return res;
    }

    /**
     * Takes frame of the screenshot by means Android API
     * Thread-safe
     *
     * @param region frame by condition (set by corners).
     * @return screenshot as bitmap
     * @throws IOException
     */
    static Bitmap captureFrame(final Activity activity, Region region) throws IOException {
        // Uses the same UI-thread drawing as captureScreenshot, without the dialog overlay, bar
        // cropping or map snapshots.
        View view = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Canvas canvas = new Canvas(bitmap);
            activity.getWindow().getDecorView().draw(canvas);

        } else {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Canvas canvas = new Canvas(bitmap);
                        activity.getWindow().getDecorView().draw(canvas);
                    } catch (Exception ignored) {
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            });

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }
        // A zero region width means the full decor view width, while the origin and height are
        // used as given. For example left 0, top 200, width 0 and height 400 on a view 1080 px
        // wide gives a 1080 x 400 crop. Bitmap.createBitmap throws IllegalArgumentException if the
        // area runs past the bitmap or has zero height.
        int w = region.getWidth();
        if (w == 0)
            w = view.getWidth();

        Bitmap frameBitmap = Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), w, region.getHeight());

        return frameBitmap;
    }

    /**
     * Paints a snapshot taken from a map onto the screenshot at the map's position. It first looks
     * for a MapView by class-name suffix and then for a SupportMapFragment among the support
     * fragments, handling only the first map it finds. The snapshot arrives asynchronously through
     * getMapAsync, the map-loaded callback and snapshot, and it is drawn in place into
     * originalScreenshot.
     */
    private static void checkActivityForGoogleMaps(final Activity activity, final boolean statusBarVisible, final boolean appBarVisible, final Bitmap originalScreenshot) throws ObjectNotFoundException {
        View mapView = null;
        final Bitmap[] tmpBitmap = new Bitmap[]{null};
        boolean isMapFound = false;
        try {
            // Matches any view whose class name ends with MapView. A NoClassDefFoundError means
            // the maps classes are absent at runtime; it is reported through
            // throwPlayServicesException.
            mapView = findView(ViewMatchers.withClassName(StringEndsWith.endsWith(MapView.class.getSimpleName())));
        } catch (ObjectNotFoundException ignored) {
        } catch (NoClassDefFoundError err) {
            throwPlayServicesException();
        }
        // Other classes whose names end with the same suffix can also match, so the instanceof
        // check guards the cast below.
        if (mapView != null && mapView instanceof MapView) {
            final int[] locationAndSize = getViewPositionAndSize(mapView);
            final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    Canvas canvas = new Canvas(originalScreenshot);
                                    // The map position is in screen coordinates, but the
                                    // screenshot may be cropped, so the bar heights removed in
                                    // captureScreenshot are subtracted again. For example a map at
                                    // y 400 with a 72 px status bar is drawn at 328.
                                    int offset = locationAndSize[1];
                                    if(!statusBarVisible)
                                        offset -= getStatusBarHeight(activity);
                                    if(!statusBarVisible && !appBarVisible)
                                        offset -= getAppBarHeight(activity);
                                    canvas.drawBitmap(bitmap, locationAndSize[0], offset, null);
                                    // A non-null tmpBitmap tells the polling loop below that the
                                    // snapshot has been drawn.
                                    tmpBitmap[0] = originalScreenshot;
                                }
                            });
                        }
                    });
                }
            };
            isMapFound = true;
            final View finalMapView = mapView;
            // getMapAsync must be called on the main thread, so the call is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MapView) finalMapView).getMapAsync(onMapReadyCallback);
                }
            });
        } else if (activity instanceof FragmentActivity) {
            // Only fragments from the support fragment manager are searched; the loop stops after
            // the first SupportMapFragment it handles.
            List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragmentList == null || fragmentList.isEmpty())
                return;
            for (final Fragment fragment : fragmentList) {
                try {
                    if (fragment instanceof SupportMapFragment) {
                        View fragmentView = fragment.getView();
                        final int[] locationAndSize = getViewPositionAndSize(fragmentView);
                        final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(final GoogleMap googleMap) {
                                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                            @Override
                                            public void onSnapshotReady(Bitmap bitmap) {
                                                Canvas canvas = new Canvas(originalScreenshot);
                                                // Same offset arithmetic as in the MapView branch
                                                // above.
                                                int offset = locationAndSize[1];
                                                if(!statusBarVisible)
                                                    offset -= getStatusBarHeight(activity);
                                                if(!statusBarVisible && !appBarVisible)
                                                    offset -= getAppBarHeight(activity);
                                                canvas.drawBitmap(bitmap, locationAndSize[0], offset, null);
                                                tmpBitmap[0] = originalScreenshot;
                                            }
                                        });
                                    }
                                });
                            }
                        };
                        isMapFound = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SupportMapFragment) fragment).getMapAsync(onMapReadyCallback);
                            }
                        });
                        break;
                    }
                } catch (NoClassDefFoundError err) {
                    // Once the maps classes turn out to be missing, the scan stops.
                    throwPlayServicesException();
                    break;
                }
            }
        }
        // Both branches only post work and return, and the screenshot is returned right after this
        // method, so this thread polls here.
        if (isMapFound) {
            long currTime = System.currentTimeMillis();

            // Wait up to 15 seconds for the map snapshot to be drawn
            while (true) {
                // On timeout the screenshot is returned without map content, so a map that never
                // finishes loading costs the full 15000 ms.
                if (tmpBitmap[0] != null)
                    break;
                if (System.currentTimeMillis() - currTime > 15000)
                    break;
            }
        }
    }

    /**
     * Get current buildVersion of eyes.
     * buildVersion is name of current library.
     *
     * @return current application version name or null if it not found
     */
    static String getBuildVersion() {

        // Stays null and is returned as null when the package lookup fails.
        final String[] result = {null};

        onView(isRoot()).perform(new ViewAction() {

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

                Activity activity = getActivityFromViewContext(view);
                if (activity == null)
                    throw new IllegalStateException("Could not get activity!");

                PackageInfo pInfo = null;
                try {
                    // Looks up a package by its fixed name, so the version reported is that of the
                    // installed package with this name. NameNotFoundException is printed and the
                    // result stays null.
                    pInfo = activity.getPackageManager().getPackageInfo("com.applitools.eyes.android.espresso", 0);
                    result[0] = pInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return result[0];
    }

    /**
     * Creates a PlayServicesException only to print its stack trace. The caller carries on
     * normally, so the screenshot is still produced, without map content.
     */
    private static void throwPlayServicesException() {
        try {
            throw new PlayServicesException("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        } catch (PlayServicesException e) {
            e.printStackTrace();
        }
    }
}
