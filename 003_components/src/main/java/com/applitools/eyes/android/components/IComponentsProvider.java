/*
 * Operations that screenshot code needs from the running app. These include finding and scrolling
 * scrollable views, measuring status, app and navigation bars and the screen, and locating the
 * current activity and its views. They also include capturing the viewport, a single view, a
 * region or a map as bitmaps. BaseComponentsProvider implements the capture and measurement parts
 * shared by providers. Implementations log through the Logger passed to setLogger.
 */
package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.logger.Logger;

import org.hamcrest.Matcher;

public interface IComponentsProvider {

    void setLogger(Logger logger);

    View findScrollableView(Activity activity);

    int getFullScrollableHeight(Activity activity, View root) throws InterruptedException;

    int getBehaviorOffset(Activity activity, View view);

    void scrollBehavior(View view, int offset);

    void scrollToTop(Activity activity, View view);

    void scroll(Activity activity, View view, int offset, int step);

    int getApplicationBarHeight(Activity activity);

    RectangleSize getViewportSize();

    Activity getCurrentActivity();

    View findView(int resId);

    View findView(Matcher matcher);

    int getScreenHeight(Activity activity);

    String getCurrentScreenName();

    String getAppName();

    int getStatusBarHeight(Context context);

    /**
     * In BaseComponentsProvider, this may wait up to 10 seconds for the view's queue when called
     * off the main thread.
     */
    View getDecorView(Activity activity);

    int getBottomNavigationBarHeight(Context context);

    View getDialogView();

    View getPopupView();

    Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar, boolean withActionBar, boolean includeAllLayers, boolean hideCaret);

    Bitmap getBitmapFromView(View view, boolean hideCaret);

    int[] getViewPositionAndSize(View view);

    /**
     * In BaseComponentsProvider, a region width of 0 means the full decor-view width.
     */
    Bitmap captureFrame(Activity activity, Region region, boolean hideCaret);

    Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean isSupport, long timeout);

    Bitmap getGoogleMapViewScreenshot(Activity activity, int viewId, long mapRenderingTimeoutMillis);
}
