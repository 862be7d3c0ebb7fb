package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.applitools.eyes.android.common.LatestCommitInfo;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.logger.Logger;

import org.hamcrest.Matcher;

/**
 * Gathers view lookup, scrolling, system-bar measurement, screenshot capture and configuration
 * access behind one type. No method has a default body, so every implementation must supply all of
 * them.
 */
public interface IComponentsProvider {

    /**
     * Interface fields are implicitly public static final compile-time constants, so callers get
     * the values inlined and must be recompiled if they change. They are distinct ints (1 and 2)
     * naming one system bar each.
     */
    int STATUS_BAR = 1;
    int NAVIGATION_BAR = 2;

    /****
     * Get/set a Logger to use.
     *
     * @param logger A logger to use.
     */
    void setLogger(Logger logger);

    Logger getLogger();

    /**
     * @return The selected scrollable view (if one exists and it's available) or {@code null}.
     */
    View findScrollableView(Activity activity);

    /**
     * Both overloads declare the checked InterruptedException, so they may block and callers must
     * catch or rethrow it.
     */
    int getFullScrollableHeight(Activity activity, View scrollableView) throws InterruptedException;

    int getFullScrollableHeight(Activity activity, View scrollableView, LazyLoadOptions options) throws InterruptedException;

    int getBehaviorOffset(Activity activity, View scrollableView);

    /**
     * A final modifier on interface parameters does not bind implementations, which may reassign
     * their own copies.
     */
    void scrollBehavior(final Activity activity, final View scrollableView, final int scrollToY);


    void scrollToTop(Activity activity, View scrollableView);

    /**
     * Neither scroll overload declares InterruptedException, so implementations cannot throw it
     * even while waiting on lazy loading.
     */
    void scroll(Activity activity, View scrollableView, int scrollYStart, int step);

    void scroll(Activity activity, View scrollableView, int scrollYStart, int step, LazyLoadOptions options);

    /**
     * Get the height of the "actionbar", a.k.a "appbar", a.k.a "toolbar".
     *
     * @return The height of the app bar in pixels.
     */
    int getApplicationBarHeight(Activity activity);

    /**
     * Gets the hosting app's viewport size.
     *
     * @return The viewport size of the hosting app (i.e., without the system bars).
     */
    RectangleSize getViewportSize();

    Activity getCurrentActivity();

    /**
     * Finds a view in the AUT by its id.
     *
     * @return The matching view.
     */
    View findView(final int viewId);

    /**
     * Finds a view in the AUT matching the given matcher.
     *
     * @return The matching view together with its location.
     */
    ViewAndLocation findView(final Matcher<View> matcher);

    /**
     * Used to get the screen height.
     *
     * @return the screen height.
     */
    int getScreenHeight(Activity activity);

    /**
     * Retrieves the currently running activity name.
     *
     * @return Current running activity name (simple class name).
     */
    String getCurrentScreenName();

    /**
     * Retrieves the currently running app name.
     *
     * @return Current running application name (simple class name).
     */
    String getAppName();

    /**
     * Retrieves the currently running app name.
     *
     * @return Current running application name (simple class name).
     */
    String getAppName(Activity activity, ApplicationInfo applicationInfo);

    /**
     * Used to get the status bar height.
     *
     * @param context Any Android context.
     * @return The status bar height (or 0 if can't get it).
     */
    int getStatusBarHeight(Context context);

    View getDecorView(Activity activity);

    /**
     * Used to get the bottom navigation bar height.
     *
     * @param context Any Android context.
     * @return The bottom navigation bar height (or 0 if can't get it).
     */
    int getBottomNavigationBarHeight(Context context);

    /**
     * Returns the dialog view
     *
     * @return The dialog view (or null if it couldn't be found).
     */
    View getDialogView();

    /**
     * Returns the PopupWindow view presented on top of the Activity content view.
     *
     * @return user defined PopupWindow or {@code null} if none are set
     */
    View getPopupView();

    /**
     * Unlike the other flags, includeAllLayers is a boxed Boolean, so null can be passed and
     * implementations must check it before unboxing.
     */
    Bitmap captureViewportScreenshot(Activity activity,
                                     boolean withStatusBar,
                                     boolean withActionBar,
                                     Boolean includeAllLayers,
                                     boolean hideCaret,
                                     ScreenshotMode screenshotMode);

    Bitmap getBitmapFromViewInternal(View view, boolean hideCaret);

    int[] getViewPositionAndSize(View view);

    Bitmap captureFrame(final Activity activity,
                        final Region region,
                        final boolean hideCaret,
                        final boolean includeAllLayers,
                        final ScreenshotMode screenshotMode);

    /**
     * @param fragmentId    googlesMap fragment id
     * @param enableLogging if true logging will be enabled
     * @param timeout       max time to wait for the googles map fragment
     * @return Bitmap of the google map fragment or null if timeout expires
     */
    Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean enableLogging, long timeout);

    /**
     * @param view          id of the map view
     * @param timeout       max time to wait for the googles map view
     * @return Bitmap of the google map view or null if timeout expires
     */
    Bitmap getGoogleMapViewScreenshot(Activity activity, int view, long timeout);

    void setConfigurationProvider(IConfigurationProvider configProvider);

    IConfigurationGetter getConfiguration();

    boolean isStoragePermissionGranted();

    Activity scanForActivity(Context context);

    Bitmap getBitmapFromView(View view, boolean hideCaret, boolean fully, int stitchOverlap, ScreenshotMode screenshotMode);

    boolean isReversed(View view);

    String getParentBranchBaselineSavedBefore();

    LatestCommitInfo getLatestCommitInfo();

    Region getViewRegion(View view, boolean bounds);

    /**
     * With three findView overloads, a bare null argument does not compile, because it matches
     * both the Matcher and String versions; callers must cast it.
     */
    View findView(String tag);

    Insets estimateScrollingViewInsets(Activity activity, View scrollableView, int overlapTop, int overlapBottom);

    /**
     * The int parameter is not restricted at compile time; any value other than STATUS_BAR or
     * NAVIGATION_BAR still compiles.
     */
    boolean isContentUnderBars(Activity activity, int systemBar);

    View getContentView(Activity activity);

    DisplayMetrics getDisplayMetrics();
}
