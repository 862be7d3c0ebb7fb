/*
 * Answers device queries and takes screenshots for Espresso-driven tests. Queries on the live UI
 * run as ViewActions on the root view, which Espresso executes on the main thread while the
 * calling thread waits, and pass their results out through one-element arrays. A capture draws the
 * activity's decor view into a bitmap on the main thread, can dim it and overlay a showing dialog,
 * and crops off the status and action bars. It then paints fresh WebView and Google Maps
 * renderings onto the crop, shifted by the same bar heights. Waits for layout, page load and map
 * snapshots poll flags with limits of 10 or 30 seconds.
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
import android.support.test.espresso.NoMatchingViewException;
import android.support.test.espresso.PerformException;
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

import static android.support.test.espresso.Espresso.onView;
import static android.support.test.espresso.matcher.RootMatchers.isDialog;
import static android.support.test.espresso.matcher.ViewMatchers.isDisplayed;
import static android.support.test.espresso.matcher.ViewMatchers.isRoot;
import static android.support.test.espresso.matcher.ViewMatchers.withClassName;
import static org.hamcrest.core.StringEndsWith.endsWith;

class EspressoScreenUtils {
    /**
     * Tag for the Log.d messages written by the wait loops.
     */
    private static final String logTag = EspressoScreenUtils.class.getSimpleName();

    /**
     * Returns {width, height} of the default display in pixels, read through the activity behind
     * the root view; the action throws IllegalStateException when that view's context unwraps to
     * no activity.
     */
    static int[] getScreenSize() {
        final int[] result = new int[2];

        // perform returns only after the action has run on the main thread, so result is filled by
        // the time it is read below.
        onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // With this constraint Espresso refuses to run the action when the root view is
                // not displayed.
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device screen size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                // Unwraps the root view's context directly instead of going through
                // getActivityFromViewContext, so the content-view lookup used on API 24 and above
                // does not apply here.
                Activity activity = findActivity(view.getContext());
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }

                DisplayMetrics metrics = getDisplayMetrics(activity);
                result[0] = metrics.widthPixels;
                result[1] = metrics.heightPixels;
            }
        });

        return result;
    }

    /**
     * Fills a new DisplayMetrics from the activity's default display; its pixel sizes feed
     * getScreenSize and the capture heights.
     */
    static DisplayMetrics getDisplayMetrics(Activity activity){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Works like getScreenSize but subtracts the status bar height, e.g. a 1080x1920 display with
     * a 63 px status bar gives {1080, 1857}.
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
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }

                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                result[0] = metrics.widthPixels;
                result[1] = metrics.heightPixels - getStatusBarHeight(activity);
            }
        });

        return result;
    }

    /**
     * Returns the activity behind the root view; this can be null on API 24 and above, because
     * that branch of getActivityFromViewContext has no null check.
     */
    static Activity getCurrentActivity() {

        final Activity[] result = {null};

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
     * On API 24 and above the context of the android.R.id.content view under the given view is
     * unwrapped, and null comes back if no activity is found. Below 24 the view's own context is
     * unwrapped and IllegalStateException replaces a null result, so the callers' null checks
     * matter only in the first branch.
     */
    static Activity getActivityFromViewContext(View view) {
        if(Build.VERSION.SDK_INT >= 24){
            return findActivity(view.findViewById(android.R.id.content).getContext());
        }else {
            Activity activity = findActivity(view.getContext());
            if(activity == null){
                throw new IllegalStateException("Could not get activity!");
            }else {
                return activity;
            }
        }
    }

    /**
     * Runs on the root view and resolves id through the activity's findViewById, which returns
     * null when no view carries that id.
     */
    static View findView(final int id) {
        final View[] result = {null};

        try{
            onView(isRoot()).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Find view by getId";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    Activity activity = getActivityFromViewContext(view);
                    if (activity == null) {
                        throw new IllegalStateException("Could not get activity!");
                    }
                    result[0] = activity.findViewById(id);
                    // A scroll container is swapped for its first child, the scrollable content
                    // itself, whose size can exceed the visible area.
                    if (result[0] instanceof ScrollView) {
                        result[0] = ((ScrollView) result[0]).getChildAt(0);
                    } else if (result[0] instanceof NestedScrollView) {
                        result[0] = ((NestedScrollView) result[0]).getChildAt(0);
                    }
                }
            });
        }catch (NoMatchingViewException e){
            // NoMatchingViewException can only come from onView missing the root here; an unknown
            // id leaves the result null rather than throwing.
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", id));
        }
        return result[0];
    }

    /**
     * onView needs the matcher to hit exactly one displayed view. No match becomes
     * ObjectNotFoundException, while other Espresso failures such as PerformException pass through
     * to the caller.
     */
    static View findView(Matcher matcher) {

        final View[] result = {null};

        try{
            onView(matcher).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints(){
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    // Side effect: the matched view is left non-focusable after the lookup.
                    view.setFocusable(false);
                    result[0] = view;
                }
            });
        }catch (NoMatchingViewException e){
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", matcher));
        }
        return result[0];
    }

    /**
     * Full display height in pixels, used as the crop height when screenshots are cut.
     */
    static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Follows the ContextWrapper chain through getBaseContext until it reaches an Activity. The
     * Activity test has to come first because Activity is itself a ContextWrapper; a null context,
     * or a chain that ends in a plain Context, gives null.
     */
    private static Activity findActivity(Context context) {

        if(context == null)
            return null;

        if(context instanceof Activity){
            return (Activity)context;
        }else if(context instanceof ContextWrapper){
            return findActivity(((ContextWrapper)context).getBaseContext());
        }else {
            return null;
        }
    }

    /**
     * Returns the simple class name of the current activity, so com.example.MainActivity yields
     * MainActivity.
     */
    static String getCurrentScreenName() {

        final String[] result = {""};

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
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                result[0] = activity.getClass().getSimpleName();
            }
        });

        return result[0];
    }

    /**
     * The result stays empty when the application has neither a label resource nor a literal
     * label.
     */
    static String getAppName() {

        final String[] result = {""};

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
                if(activity == null){
                    throw new IllegalStateException("Could not get activity!");
                }else {

                    // labelRes is the application label's string resource id, or 0 when the
                    // label is a literal string, which is then in nonLocalizedLabel.
                    int stringId = activity.getApplicationInfo().labelRes;
                    if (stringId != 0) {
                        result[0] = activity.getString(stringId);
                    } else if (activity.getApplicationInfo().nonLocalizedLabel != null) {
                        result[0] = activity.getApplicationInfo().nonLocalizedLabel.toString();
                    }
                }
            }
        });

        return result[0];
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and the height is then 0; any context works, not only an activity.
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
     * Counts the bar only when it exists and is showing: the support action bar for an
     * AppCompatActivity, the framework action bar otherwise. The height is the theme's
     * actionBarSize converted to pixels with the display metrics, e.g. 56dp at density 3 gives
     * 168. Any missing piece yields 0.
     */
    static int getAppBarHeight(Activity activity) {

        int result = 0;

        if(activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if(appCompatActivity.getSupportActionBar() != null) {
                if (appCompatActivity.getSupportActionBar().isShowing()) {
                    TypedValue tv = new TypedValue();
                    if (appCompatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        result = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
                    }
                }
            }
        } else {
            if(activity.getActionBar() != null) {
                if (activity.getActionBar().isShowing()) {
                    TypedValue tv = new TypedValue();
                    if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        result = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                    }
                }
            }
        }

        return result;
    }

    static View getDialogView(){
        try {
            final View[] result = {null};
            // The isDialog root matcher selects a dialog window's root. With no dialog the lookup
            // throws and null is returned, which callers take as no dialog showing; any other
            // failure is reported as null too.
            onView(isRoot()).inRoot(isDialog()).perform(new ViewAction() {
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
                    result[0] = view;
                }
            });
            return result[0];
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Hides carets if asked, draws the decor view into a bitmap of its own size, optionally layers
     * a dialog, crops the bars, then paints WebView and map content onto the crop. The crop must
     * fit inside the decor bitmap, or Bitmap.createBitmap throws IllegalArgumentException.
     */
    static Bitmap captureScreenshot(final Activity activity, boolean withStatusBar, boolean withActionBar, boolean includeAllLayers, boolean hideCaret) throws IOException {

        if(hideCaret){
            hideCaret(activity);
        }
        final View decorView = getDecorView(activity);
        // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 decor view needs 8,294,400 bytes.
        final Bitmap bitmapScreenshot = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        // The view has to be drawn on the main thread: already there, it draws directly; otherwise
        // the draw is posted and this thread blocks on the latch.
        if (Looper.getMainLooper() == Looper.myLooper()){
            decorView.draw(new Canvas(bitmapScreenshot));
        }else {
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        decorView.draw(new Canvas(bitmapScreenshot));
                    } catch (Exception ignored) {
                    } finally {
                        // Counting down in finally frees the waiting thread even when draw throws,
                        // and the capture then goes on with whatever the bitmap holds.
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait aborts the capture with a RuntimeException that carries the
                // cause.
                throw  new RuntimeException("Error while getting screenshot ", e);
            }
        }
        Bitmap capturedBitmap = bitmapScreenshot;

        // With includeAllLayers and a dialog showing, the whole screenshot is covered by a
        // darkened layer and the dialog's own bitmap is pasted over it.
        if(includeAllLayers){
            View dialogView = getDialogView();
            if(dialogView != null){
                int[] elementLocation = new int[2];
                dialogView.getLocationOnScreen(elementLocation);

                Bitmap screenshot = bitmapScreenshot;
                Bitmap darkenedScreenshot = ImageUtils.getDarkenedBackground(screenshot.getWidth(), screenshot.getHeight());
                screenshot = ImageUtils.overlay(screenshot, darkenedScreenshot, 0, 0);
                Bitmap elementBitmap = ImageUtils.getDialogBitmap(dialogView);

                // The dialog lands at its screen location plus its left and top padding, e.g.
                // location (90, 600) with 24 px padding on both sides draws at (114, 624).
                capturedBitmap = ImageUtils.overlay(screenshot, elementBitmap, elementLocation[0] + dialogView.getPaddingLeft(), elementLocation[1] + dialogView.getPaddingTop());
            }
        }

        Bitmap result;

        // Without the status bar the crop starts below it, and the action bar is removed too only
        // when withActionBar is also false. Example: screen height 1920, status bar 63, action bar
        // 168 gives a crop from y 231 with height 1689; keeping the action bar gives y 63 and
        // height 1857.
        if(withStatusBar == false){
            int statusBarHeight = getStatusBarHeight(activity);
            int actionBarHeight = 0;

            if(withActionBar == false){
                actionBarHeight = getAppBarHeight(activity);
            }

            result = Bitmap.createBitmap(capturedBitmap, 0, statusBarHeight + actionBarHeight, capturedBitmap.getWidth(), getScreenHeight(activity) - statusBarHeight - actionBarHeight);
        } else {

            // With the status bar kept, the crop is simply the top screen-height rows at full
            // width.
            result = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), getScreenHeight(activity));
        }

        // Both helpers draw onto result in place, at positions shifted by the same bar heights as
        // the crop, so the returned bitmap already holds their content.
        drawWebView(activity, withStatusBar, withActionBar, result);
        checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, result );

        return result;
    }

    /**
     * Returns {left, top, width, height}: left and top in screen coordinates from
     * getLocationOnScreen, width and height as laid out.
     */
    static int[] getViewPositionAndSize(View view){
        int[] result = new int[4];

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        result[0] = location[0];
        result[1] = location[1];

        result[2] = view.getWidth();
        result[3] = view.getHeight();

        return result;
    }

    /**
     * Draws the decor view the same way as captureScreenshot, then cuts region out with no bar
     * cropping, so region is given in decor-bitmap coordinates.
     */
    static Bitmap captureFrame(final Activity activity, Region region, boolean hideCaret) throws IOException {

        if(hideCaret){
            hideCaret(activity);
        }
        final View decorView = getDecorView(activity);
        final Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        if (Looper.getMainLooper() == Looper.myLooper()){
            decorView.draw(new Canvas(bitmap));
        }else {
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        decorView.draw(new Canvas(bitmap));
                    } catch (Exception ignored) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw  new RuntimeException("Error while getting screenshot ", e);
            }
        }

        //Capture frame
        int width = region.getWidth();
        // A region width of 0 means the decor view's full width, e.g. top 200, height 500 and
        // width 0 on a 1080-wide decor give a 1080x500 frame from y 200. Left, top and height are
        // used as given and must keep the frame inside the bitmap.
        if(width == 0){
            width = decorView.getWidth();
        }
        Bitmap result = Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), width, region.getHeight());
        //End Capture frame

        return result;
    }

    /**
     * Finds a MapView by class name, or else the first SupportMapFragment of a FragmentActivity,
     * and asks it for its map on the main thread. Once the map has loaded, a map snapshot is
     * painted into screenshot in place; result only signals completion to the wait at the end.
     * Without a map the method returns without waiting.
     */
    static void checkActivityForGoogleMaps(final Activity activity, final boolean withStatusBar, final boolean withActionBar, final Bitmap screenshot) throws ObjectNotFoundException {

        View ggMapView = null;
        final boolean[] needToWait = {false};
        final Bitmap[] result = {null};

        try{
            // Matches on the class-name suffix. A missing map, or one Espresso cannot act on, is
            // skipped; NoClassDefFoundError means the maps classes are absent at run time, which
            // is reported and then ignored.
            ggMapView = findView(withClassName(endsWith(MapView.class.getSimpleName())));
        }catch (ObjectNotFoundException | PerformException e){
        }
        catch (NoClassDefFoundError e){
            reportMissingPlayServices();
        }

        // The instanceof test drops views whose class name merely ends with MapView.
        if(ggMapView != null && ggMapView instanceof MapView){
            final int[] location = getViewPositionAndSize(ggMapView);

            final OnMapReadyCallback callback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {

                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    Canvas canvas = new Canvas(screenshot);

                                    // Converts the map's screen y into the cropped bitmap's space.
                                    // Example: map at y 400, status bar 63, action bar 168 gives a
                                    // draw at y 169. The action bar is cropped only with the status bar.
                                    int top = location[1];
                                    if(!withStatusBar){
                                        top -= EspressoScreenUtils.getStatusBarHeight(activity);
                                    }

                                    if(!withStatusBar && !withActionBar){
                                        top -= EspressoScreenUtils.getAppBarHeight(activity);
                                    }

                                    // The snapshot is drawn at full size with its top-left corner
                                    // at the map's x and shifted y; anything outside screenshot is
                                    // clipped by the canvas.
                                    canvas.drawBitmap(bitmap, location[0], top, null);

                                    // Storing the screenshot ends the wait loop in the calling
                                    // thread.
                                    result[0] = screenshot;
                                }
                            });
                        }
                    });
                }
            };
            // Set before posting so the wait below runs; getMapAsync is called on the main thread,
            // where the map callbacks also arrive.
            needToWait[0] = true;
            final View mapView = ggMapView;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MapView)mapView).getMapAsync(callback);
                }
            });
        }
        else {
            // Fallback when no MapView matched: only a FragmentActivity's support fragments are
            // searched, and a null or empty list ends the method without waiting.
            if(activity instanceof FragmentActivity){
                List<Fragment> fragmentList = ((FragmentActivity)activity).getSupportFragmentManager().getFragments();
                if(fragmentList == null || fragmentList.isEmpty()){
                    return;
                }

                // Stops at the first SupportMapFragment, whose view's screen position places the
                // snapshot with the same bar shifts as the MapView branch.
                for (int i = 0; i < fragmentList.size(); i++) {
                    final Fragment fragment = fragmentList.get(i);
                    try {
                        if (fragment instanceof SupportMapFragment) {
                            // The position is read on the calling thread before the map loads, so
                            // a later move of the fragment is not followed.
                            final int[] location = getViewPositionAndSize(fragment.getView());

                            final OnMapReadyCallback callback = new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(final GoogleMap googleMap) {
                                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                        @Override
                                        public void onMapLoaded() {
                                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                                @Override
                                                public void onSnapshotReady(Bitmap bitmap) {
                                                    Canvas canvas = new Canvas(screenshot);

                                                    int top = location[1];
                                                    if(!withStatusBar){
                                                        top -= EspressoScreenUtils.getStatusBarHeight(activity);
                                                    }

                                                    if(!withStatusBar && !withActionBar){
                                                        top -= EspressoScreenUtils.getAppBarHeight(activity);
                                                    }

                                                    canvas.drawBitmap(bitmap, location[0], top, null);

                                                    result[0] = screenshot;
                                                }
                                            });
                                        }
                                    });
                                }
                            };
                            needToWait[0] = true;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SupportMapFragment) (fragment)).getMapAsync(callback);
                                }
                            });
                            break;
                        }
                    } catch (NoClassDefFoundError e) {
                        // Here a missing maps library shows up when the fragment class is tested;
                        // it is reported and the search stops.
                        reportMissingPlayServices();
                        break;
                    }
                }
            }
        }

        // Busy-wait up to 30 seconds for the map snapshot to be drawn
        if(needToWait[0]){
            long startTime = System.currentTimeMillis();
            // Exits as soon as a snapshot callback stores the screenshot; after 30 seconds it
            // returns with screenshot left as it was.
            while (result[0] == null && (System.currentTimeMillis() - startTime <= 30000)){

            }
        }
    }

    /**
     * Finds a WebView by class name, reloads its current URL on the main thread with a client that
     * tracks page loading, and waits up to 30 seconds for the load. It then renders the view into
     * a bitmap of its measured size and paints that into screenshot in place at its cropped
     * position. Without a WebView nothing changes.
     */
    static void drawWebView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap screenshot){

        View webView = null;
        final boolean[] pageIsLoaded = {false};

        final Bitmap bitmapWebView;

        try{
            // Only these two exceptions are swallowed, so a screen without a WebView is not an
            // error.
            webView = findView(withClassName(endsWith(WebView.class.getSimpleName())));
        }catch (ObjectNotFoundException | PerformException ignored){

        }

        if(webView != null && webView instanceof WebView){
            final View finalWebView = webView;
            final int[] location = getViewPositionAndSize(finalWebView);
            final WebView view = (WebView)finalWebView;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageIsLoaded[0] = false;
                    // Replaces any client the app had set on this WebView; its two callbacks flip
                    // pageIsLoaded so the loop below can tell when the reload has finished.
                    view.setWebViewClient(new WebViewClient() {

                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            pageIsLoaded[0] =false;
                        }

                        public void onPageFinished(WebView view, String url) {
                            pageIsLoaded[0] = true;
                        }
                    });

                    // JavaScript and a hardware layer are switched on before the reload, and both
                    // settings stay on the view after the capture.
                    view.getSettings().setJavaScriptEnabled(true);

                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    // Reloads the URL already shown, so onPageFinished signals the end of this
                    // reload.
                    view.loadUrl(view.getUrl());
                }
            });

            if(pageIsLoaded[0] == false){
                long startTime = System.currentTimeMillis();
                // Polls until onPageFinished fires or 30 seconds pass; either way the capture
                // continues with whatever the WebView shows.
                while (pageIsLoaded[0] == false) {
                    if (System.currentTimeMillis() - startTime > 30000) {
                        Log.d(logTag, "Failed to grab screenshot from WebView");
                        break;
                    }
                }
                Log.d(logTag, "Screenshot is grabbed from WebView");
            }

            // Sized by the WebView's measured width and height, e.g. 1080x1500, and filled by the
            // view's draw on the main thread below.
            bitmapWebView = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas bigcanvas = new Canvas(bitmapWebView);
            Paint paint = new Paint();
            int iHeight = bitmapWebView.getHeight();
            bigcanvas.drawBitmap(bitmapWebView, 0, iHeight, paint);
            // The WebView is drawn on the UI thread, and this thread waits until the draw is done.
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.setDrawingCacheEnabled(true);
                        view.buildDrawingCache();
                        view.draw(bigcanvas);
                    } catch (Exception ignored) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw  new RuntimeException("Error while getting screenshot ", e);
            }
            Canvas canvas = new Canvas(screenshot);

            int statusBarHeight = 0;
            // Same shift as the map snapshot: the WebView's screen y minus the status bar height
            // when that bar is cropped, minus the action bar too when both are cropped; x is kept.
            int top = location[1];

            if(!withStatusBar){
                statusBarHeight = getStatusBarHeight(activity);
                top -= statusBarHeight;
            }

            if(!withStatusBar && !withActionBar) {
                int actionBarHeight = getAppBarHeight(activity);
                top -= actionBarHeight;
            }

            canvas.drawBitmap(bitmapWebView, location[0], top, null);
            // The drawing cache switched on for the render is turned off again once the bitmap has
            // been painted.
            webView.setDrawingCacheEnabled(false);
        }

    }

    /**
     * Builds a PlayServicesException only to print its stack trace with the hint message; it is
     * caught at once, so the capture carries on without the map.
     */
    private static void reportMissingPlayServices(){
        try {
            throw new PlayServicesException("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        } catch (PlayServicesException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first child of the content frame, waits for it, and posts setCursorVisible(false)
     * for each EditText among the views ViewsUtils.findAll returns for that class. Throws
     * ObjectNotFoundException when the content frame has no child. The cursors stay hidden after
     * the capture.
     */
    private static void hideCaret(Activity activity){
        ViewGroup mainLayout = (ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        if(mainLayout == null){
            throw new ObjectNotFoundException("The main layout is not presented on the screen");
        }
        // Waits, for up to 10 seconds, until the main thread has reached this layout's queue
        // before the views are searched.
        waitForLayout(mainLayout);

        List<Class<?>> classes = new ArrayList<>();
        classes.add(EditText.class);
        final List<View> elements = ViewsUtils.findAll(mainLayout, classes);

        for (final View view: elements) {
            if(view  instanceof EditText){
                // Each change is posted, not awaited; posts from one thread run in order on the
                // main thread, so they come before the draw the capture posts afterwards.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)view).setCursorVisible(false);
                    }
                });
            }
        }

    }

    /**
     * Posts a runnable through the view and spins until it has run, which means the view is
     * attached and the main thread has handled the messages queued before it. After 10 seconds it
     * logs and returns anyway.
     */
    private static void waitForLayout(View view){

        final boolean[] viewLoaded = {false};

        view.post(new Runnable() {
            @Override
            public void run() {
                viewLoaded[0] = true;
            }
        });

        long startLoadingTime = System.currentTimeMillis();
        while (!viewLoaded[0]){
            if(System.currentTimeMillis() - startLoadingTime > 10000){
                Log.d(logTag, "Decor View do not located on the screen yet");
                break;
            }
        }
    }

    /**
     * Returns the window's top-level view after waitForLayout; its width and height set the size
     * of the capture bitmap.
     */
    private static View getDecorView(Activity activity){
        View decorView = activity.getWindow().getDecorView();
        waitForLayout(decorView);
        return decorView;
    }
}
