/*
 * Read-only description of what a check targets: a matcher, view, id or bitmap, flags for map,
 * dialog and popup targets, and an optional scroll root given as view, id or matcher.
 */
package com.applitools.eyes.android.espresso.fluent;

import android.graphics.Bitmap;
import android.view.View;

import org.hamcrest.Matcher;

public interface IEspressoCheckTarget {

    Matcher getTargetMatcher();

    View getTargetView();

    boolean isGoogleMap();

    boolean isNotSupportMap();

    Integer getId();

    boolean isDialogView();

    boolean isPopupView();

    boolean isBitmap();

    Bitmap getBitmap();

    boolean hasScrollRootElement();

    View getScrollRootElement();

    Integer getScrollRootElementId();

    Matcher getScrollRootElementMatcher();

}
