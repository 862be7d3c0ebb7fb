/*
 * Declares the device operations that screen-capture code calls through one interface. Sizes and
 * view position come back as int arrays, and activities and views are looked up by resource id,
 * Hamcrest matcher or a view's context. Capture methods return a Bitmap and may throw IOException.
 * The Google Maps check takes an already captured image and may throw ObjectNotFoundException.
 */
package com.applitools.eyes.android.espresso.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;

import java.io.IOException;

import org.hamcrest.Matcher;

public interface IDeviceUtils {

    int[] getScreenSize();

    DisplayMetrics getDisplayMetrics(Activity activity);

    int[] getViewportSize();

    Activity getCurrentActivity();

    Activity getActivityFromViewContext(View view);

    View findView(int resId);

    View findView(Matcher viewMatcher);

    int getScreenHeight(Activity activity);

    int getAppBarHeight(Activity activity);

    String getCurrentScreenName();

    String getAppName();

    int getStatusBarHeight(Context context);

    View getDialogView();

    Bitmap captureScreenshot(Activity activity, boolean hideStatusbar, boolean hideNavigationbar, boolean hideActionbar) throws IOException;

    int[] getViewPositionAndSize(View view);

    Bitmap captureFrame(Activity activity, Region frame) throws IOException;

    void checkActivityForGoogleMaps(Activity activity, boolean hideStatusbar, boolean hideActionbar, Bitmap inputImage) throws ObjectNotFoundException;
}
