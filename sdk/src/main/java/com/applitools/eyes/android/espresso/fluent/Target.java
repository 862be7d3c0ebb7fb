package com.applitools.eyes.android.espresso.fluent;

import android.graphics.Bitmap;
import android.view.View;

import com.applitools.eyes.android.common.Region;

import org.hamcrest.Matcher;

/**
 * Target is a fluent API to define the region which will be checked in the current window.
 */
public class Target {

    /**
     * window() and fragment() both return default settings, so they produce the same check.
     */
    public static EspressoCheckSettings window() {
        return new EspressoCheckSettings();
    }

    public static EspressoCheckSettings region(Region region) {
        return new EspressoCheckSettings(region);
    }

    public static EspressoCheckSettings region(Matcher selector) {
        return new EspressoCheckSettings(selector);
    }

    public static EspressoCheckSettings region(View view) {
        return new EspressoCheckSettings(view);
    }


    public static EspressoCheckSettings fragment() {
        return new EspressoCheckSettings();
    }

    /**
     * Checks the given bitmap instead of the screen; only the classic runner supports it.
     */
    public static EspressoCheckSettings image(Bitmap bitmap) {
        return new EspressoCheckSettings(bitmap);
    }

    /**
     * The boolean constructor marks the target as a Google map.
     */
    public static EspressoCheckSettings googleMap() {
        return new EspressoCheckSettings(true);
    }
}
