/*
 * Declares the Android-side services the SDK calls through one type. These cover logging, finding,
 * measuring and scrolling scrollable views, and sizing the screen and its bars. They also cover
 * capturing bitmaps of the viewport, a region, a single view or a map, and reading configuration,
 * batch and commit data. Several operations come in overload pairs where the shorter form drops an
 * option such as LazyLoadOptions, the screenshot mode or the layers flag. Views can be found by
 * resource id, by a Hamcrest Matcher that also yields a location, or by a string descriptor.
 */
package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.LatestCommitInfo;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.logger.Logger;

import org.hamcrest.Matcher;

public interface IComponentsProvider {

    /**
     * STATUS_BAR and NAVIGATION_BAR are distinct single bits (1 and 2), so both can be held
     * together in one int with OR without colliding.
     */
    int STATUS_BAR = 1;
    int NAVIGATION_BAR = 2;

    void setLogger(Logger logger);


    Logger getLogger();


    View findScrollableView(Activity activity);


    /**
     * Declared to throw InterruptedException, so a caller must handle or pass on that exception;
     * the overload below also takes LazyLoadOptions.
     */
    int getFullScrollableHeight(Activity activity, View scrollableView) throws InterruptedException;


    int getFullScrollableHeight(Activity activity, View scrollableView, LazyLoadOptions lazyLoadOptions) throws InterruptedException;


    int getBehaviorOffset(Activity activity, View scrollableView);


    void scrollBehavior(Activity activity, View scrollableView, int offset);


    void scrollToTop(Activity activity, View scrollableView);


    /**
     * Takes both a total offset and a step size as ints; the second overload adds LazyLoadOptions,
     * and unlike getFullScrollableHeight neither overload is declared to throw
     * InterruptedException.
     */
    void scroll(Activity activity, View scrollableView, int offset, int step);


    void scroll(Activity activity, View scrollableView, int offset, int step, LazyLoadOptions lazyLoadOptions);


    int getApplicationBarHeight(Activity activity);


    RectangleSize getViewportSize();


    Activity getCurrentActivity();


    Context getTargetContext();


    View findView(int viewId);


    ViewAndLocation findView(Matcher matcher);


    int getScreenHeight(Activity activity);


    String getCurrentScreenName();


    String getAppName();


    String getAppName(Activity activity, ApplicationInfo applicationInfo);


    int getStatusBarHeight(Context context);


    View getDecorView(Activity activity);


    int getBottomNavigationBarHeight(Context context);

    View getDialogView();


    View getPopupView();


    /**
     * includeAllLayers is a boxed Boolean, so callers may pass null here, unlike the
     * primitive flags around it.
     */
    Bitmap captureViewportScreenshot(Activity activity,
                                     boolean withStatusBar,
                                     boolean withActionBar,
                                     Boolean includeAllLayers,
                                     boolean hideCaret,
                                     ScreenshotMode screenshotMode);


    /**
     * As above, with the screenshot mode of the configuration.
     */
    Bitmap captureViewportScreenshot(Activity activity,
                                     boolean withStatusBar,
                                     boolean withActionBar,
                                     Boolean includeAllLayers,
                                     boolean hideCaret);


    /**
     * Takes only the caret flag; getBitmapFromView further down also takes scrollable mode, stitch
     * overlap and screenshot mode.
     */
    Bitmap getBitmapFromViewInternal(View view, boolean hideCaret);


    int[] getViewPositionAndSize(View view);


    /**
     * Here includeAllLayers is a primitive boolean, so unlike captureViewportScreenshot a null
     * cannot be passed.
     */
    Bitmap captureFrame(Activity activity,
                        Region region,
                        boolean hideCaret,
                        boolean includeAllLayers,
                        ScreenshotMode screenshotMode);


    /**
     * As above, without the other layers and with the screenshot mode of the configuration.
     */
    Bitmap captureFrame(Activity activity, Region region, boolean hideCaret);


    /**
     * Takes the map by int id and a long timeout; only this fragment form has the isSupport flag,
     * which the MapView form below lacks.
     */
    Bitmap getGoogleMapFragmentScreenshot(Activity activity, int id, boolean isSupport, long timeout);


    Bitmap getGoogleMapViewScreenshot(Activity activity, int id, long timeout);


    /**
     * The setter takes an IConfigurationProvider while getConfiguration returns an
     * IConfigurationGetter, so the two are different types rather than a matched get/set pair.
     */
    void setConfigurationProvider(IConfigurationProvider provider);


    IConfigurationGetter getConfiguration();


    boolean isStoragePermissionGranted();


    Activity scanForActivity(Context context);


    Bitmap getBitmapFromView(View view,
                             boolean hideCaret,
                             boolean isScrollableMode,
                             int stitchOverlap,
                             ScreenshotMode screenshotMode);

    boolean isReversed(View view);

    String getParentBranchBaselineSavedBefore();

    LatestCommitInfo getLatestCommitInfo();

    String getBatchID();

    Region getViewRegion(View view, boolean full);

    View findView(String descriptor);

    /**
     * Insets is resolved from this package, not imported, and the two int offsets are passed in
     * alongside the scrollable view.
     */
    Insets estimateScrollingViewInsets(Activity activity, View scrollableView, int topOffset, int bottomOffset);

    boolean isContentUnderBars(Activity activity, int sysUiFlags);

    View getContentView(Activity activity);

    DisplayMetrics getDisplayMetrics();

    /**
     * Whether the in-app snapshot library that grid rendering needs is part of the app.
     */
    boolean isUfgSdkAvailable();

    /**
     * Takes a snapshot of the current activity with the in-app snapshot library, or returns null
     * when it fails.
     */
    GridResource takeVHS();
}
