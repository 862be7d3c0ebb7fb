/*
 * Declares the Android-side services a capture implementation must supply: naming the app and
 * current screen, measuring screen and bar heights, finding and scrolling scrollable views,
 * capturing viewport, view, region and map bitmaps, looking up views, and holding the
 * configuration and logger. Callers reach each of these capabilities through one of the methods
 * below.
 */
package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.logger.Logger;

import org.hamcrest.Matcher;

public interface IComponentsProvider {
    /**
     * Two overloads: this one takes the activity and application info explicitly, and the next one
     * takes no arguments.
     */
    String getAppName(Activity activity, ApplicationInfo applicationInfo);
    String getAppName();
    String getCurrentScreenName();
    Activity getCurrentActivity();
    int getApplicationBarHeight(Activity activity);
    int getScreenHeight(Activity activity);
    int getStatusBarHeight(Context context);
    DisplayMetrics getDisplayMetrics();
    RectangleSize getViewportSize();
    int getBottomNavigationBarHeight(Context context);
    View findScrollableView(Activity activity);
    /**
     * Scrolls the given view by offset; step is the index of the current scroll step.
     */
    void scroll(final Activity activity, final View view, final int offset, final int step);
    void scrollBehavior(final Activity activity, final View view, final int offset);
    void scrollToTop(final Activity activity, final View view);
    /**
     * Declared to throw InterruptedException, so callers must catch it or pass it on.
     */
    int getFullScrollableHeight(final Activity activity, final View view) throws InterruptedException;
    int getBehaviorOffset(Activity activity, View view);
    View getDecorView(Activity activity);
    View getPopupView();
    View getDialogView();
    /**
     * The includeAllLayers flag is a boxed Boolean, so callers can pass null as well as true or false.
     */
    Bitmap captureViewportScreenshot(final Activity activity, final boolean includeStatusBar, final boolean includeActionBar, Boolean includeAllLayers, boolean hideCaret);
    Bitmap getBitmapFromViewInternal(View view, boolean hideCaret);
    int[] getViewPositionAndSize(View view);
    Bitmap getBitmapFromView(View targetView, boolean hideCaret, boolean stitchContent, int stitchOverlap);
    Bitmap captureFrame(Activity activity, Region region, boolean hideCaret);
    Bitmap getGoogleMapFragmentScreenshot(Activity activity, int mapId, boolean isSupport,
                                          long timeout);
    Bitmap getGoogleMapViewScreenshot(Activity activity, int mapId, long timeout);
    boolean isStoragePermissionGranted();
    boolean isReversed(View view);
    /**
     * Configuration is read through a getter type but supplied through setConfigurationProvider,
     * which takes a provider type, so the two sides use different interfaces.
     */
    IConfigurationGetter getConfiguration();
    void setConfigurationProvider(IConfigurationProvider configurationProvider);
    String getParentBranchBaselineSavedBefore();
    Activity scanForActivity(Context context);
    /**
     * The logger has both a setter and a getter, so it can be replaced after the provider is
     * built.
     */
    void setLogger(Logger logger);
    Logger getLogger();
    /**
     * Three lookups: by string selector, by a Hamcrest Matcher that yields a ViewAndLocation
     * rather than a bare View, and by integer view id.
     */
    View findView(String selector);
    ViewAndLocation findView(Matcher viewMatcher);
    View findView(int viewId);
    /**
     * The full flag selects between two region forms for the same view.
     */
    Region getViewRegion(View view, boolean full);
    GridResource takeVHS();

    boolean isUfgSdkAvailable();
}
