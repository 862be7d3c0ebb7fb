package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.logger.Logger;

import org.hamcrest.Matcher;

/**
 * An interface that describes straightforward operations to mobile view.
 */
public interface IComponentsProvider {

    /**
     * Find a view by its id.
     *
     * @param id The view's id.
     * @return - The view reference
     */
    View findView(int id);

    /**
     * Find a view by a given matcher.
     *
     * @param matcher A matcher describing the view to find.
     * @return The reference to the found view, or {@code null} if not found.
     */
    View findView(Matcher matcher);

    /**
     * @param currentActivity The activity to calculate the application bar height for.
     * @return The application bar height.
     */
    int getApplicationBarHeight(Activity currentActivity);

    /**
     * @return The application's viewport size.
     */
    RectangleSize getViewportSize();

    /**
     * Returns a string representing the currently viewed activity.
     *
     * @return The currently viewed activity name or empty string if no activity is found.
     */
    String getCurrentScreenName();

    /**
     * Returns the name of the package.
     *
     * @return The name of the package name.
     */
    String getAppName();

    /**
     * Tries to get the currently viewed activity using a variety of measures.
     *
     * @return The currently viewed activity, or null.
     */
    Activity getCurrentActivity();

    /**
     * Function calculates full height view height and tries to scroll down to it.
     *
     * @param activity   {@link Activity} scrollView belongs activity
     * @param scrollView {@code android.view.View} scrollable view
     * @return int full scrollable view height appeared after scrolling
     * @throws InterruptedException
     */
    int getFullScrollableHeight(Activity activity, View scrollView) throws InterruptedException;

    /**
     * Method searches scrollable view in activity if exists.
     *
     * @param activity current {@link Activity}
     * @return scrollable view
     */
    View findScrollableView(Activity activity);

    /**
     * Helper method in common scroll methods used to compute offSet.
     *
     * @param scrollView {@link android.view.View}object.
     * @return current scroll behavior offset.
     */
    int getBehaviorOffset(Activity activity, View scrollView);

    /**
     * Used to handle scrolling when {@code CollapsingToolbarLayout} is applied.
     *
     * @param scrollView {@link android.view.View} to scroll.
     * @param offSet     current appBarLayout offset.
     */
    void scrollBehavior(View scrollView, int offSet);

    /**
     * A method will try to scroll to top of a view.
     *
     * @param activity   {@link Activity} scrollView belongs activity
     * @param scrollView {@code android.view.View} scrollable view
     */
    void scrollToTop(Activity activity, View scrollView);

    /**
     * Scrolls to firstVisibleItemY delta.
     *
     * @param scrollView       {@link android.view.View}view to scroll.
     * @param firstVisibleItem first visible item index.
     * @param firstVisibleItemY delta to scroller stopping position firstVisibleItemY\2 because delta equals to offset;
     */
    void scroll(Activity activity, View scrollView, final int firstVisibleItem, final int firstVisibleItemY);

    /**
     * Returns the status bar height. Note that in order for this method to work you should
     * have the status bar overlapped the layout, otherwise it will return 0.
     *
     * @param context The app's context.
     * @return The status bar height (if applicable).
     */
    int getStatusBarHeight(Context context);

    /**
     * @param activity The Activity instance under test.
     * @return The screen height.
     */
    int getScreenHeight(Activity activity);

    /**
     * Captures a screenshot of a given activity.
     *
     * @param activity         The Activity instance under test.
     * @param withStatusBar    - defines whether screenshot should include the status bar or not
     * @param withActionBar    - defines whether screenshot should include the action bar or not
     * @param includeAllLayers - defines whether screenshot should include all layers
     * @param hideCaret
     * @param logger
     * @return The captured bitmap.
     */
    Bitmap captureViewportScreenshot(
            final Activity activity,
            boolean withStatusBar,
            boolean withActionBar,
            boolean includeAllLayers,
            boolean hideCaret,
            final Logger logger);

    /**
     * Captures a bitmap from a given view.
     *
     * @param view The view to capture.
     * @return The captured bitmap.
     */
    Bitmap getBitmapFromView(View view, boolean hideCaret);

    /**
     * Returns the view's x,y position and size to use for croping the screenshot.
     *
     * @param view The view from which to take the bounds position and size.
     * @return An array of int[left, top, width, height]
     */

    int[] getViewPositionAndSize(View view);

    /**
     * Captures the given region of the activity's screen.
     *
     * @param activity     Current activity instance.
     * @param hideCaret    Used for caret visibility.
     * @param logger       {@link com.applitools.eyes.android.common.logger.Logger} instance.
     * @param region       region which should be cropped from screenshot.
     * @return Bitmap object with size provided by region.
     */
    Bitmap captureFrame(
            final Activity activity,
            Region region,
            boolean hideCaret,
            Logger logger);

    /**
     * @param activity The Activity instance under test.
     * @param logger   Will be used for logging.
     * @return The decor view reference
     */
    View getDecorView(final Activity activity, Logger logger);

    /**
     * Note that getRealScreenSize and getAppUsableScreenSize return different sizes only on
     * android 4.4 and above where we have navigation bar on the bottom of the screen.
     * @param context The AUT's context.
     * @return The bottom pixel coordinate of navigation bar, or 0 if it's not visible.
     */
    int getBottomNavigationBarHeight(Context context);

    /**
     * @return The dialog view reference (if exists)
     */
    View getDialogView();

    /**
     * Will check Activity for GoogleMaps fragment or view
     *
     * @param activity         - The activity containing the GoogleMap view
     * @param fragmentId       - ID of the GoogleMap fragment
     * @param hideCaret        - Whether to hide the caret or not
     * @param matchTimeout     - The default match timeout
     * @param logger           - Will be used for logging
     * @return - Bitmap of the GoogleMap
     */
    Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean hideCaret, long matchTimeout, Logger logger);

    /**
     * Will check Activity for GoogleMaps fragment or view
     *
     * @param activity         - The activity containing the GoogleMap view
     * @param viewId           - ID of the GoogleMap view
     * @param matchTimeout     - The default match timeout
     * @param logger           - Will be used for logging
     * @return - Bitmap of the GoogleMap
     */
    Bitmap getGoogleMapViewScreenshot(Activity activity, int viewId, long matchTimeout, Logger logger);
}
