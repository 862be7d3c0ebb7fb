/*
 * Declares the fluent, public side of an Espresso check: every method returns
 * IEspressoCheckSettings, so calls chain. Regions are named in two families. Hamcrest Matcher
 * overloads take varargs, and their padded forms need one matcher before the Padding. Compose
 * SemanticsMatcher overloads take varargs or a single matcher with padding.
 * SemanticsMatcherInspector in this package accepts only test-tag or content-description semantics
 * matchers. The remaining methods set target kind, scroll root, stitching and capture timing,
 * which IEspressoCheckInternal exposes for reading.
 */
package com.applitools.eyes.android.espresso.fluent;

import android.view.View;

import androidx.compose.ui.test.SemanticsMatcher;

import com.applitools.eyes.android.common.AccessibilityRegionType;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.core.fluent.ICheckSettings;

import org.hamcrest.Matcher;

public interface IEspressoCheckSettings extends ICheckSettings<IEspressoCheckSettings> {
    IEspressoCheckSettings region(Region region);
    IEspressoCheckSettings region(final Matcher matcher);
    IEspressoCheckSettings ignore(final Matcher... matchers);
    /**
     * The signature forces at least one matcher before the Padding, with any further matchers
     * after it.
     */
    IEspressoCheckSettings ignore(final Matcher matcher, Padding paddings, final Matcher... matchers);
    IEspressoCheckSettings layout(final Matcher... matchers);
    IEspressoCheckSettings layout(final Matcher matcher, Padding paddings,final Matcher... matchers);
    @Deprecated
    IEspressoCheckSettings content(final Matcher... matchers);
    @Deprecated
    IEspressoCheckSettings content(final Matcher matcher, Padding paddings, final Matcher... matchers);
    IEspressoCheckSettings strict(final Matcher... matchers);
    IEspressoCheckSettings strict(final Matcher matcher, Padding paddings, final Matcher... matchers);
    IEspressoCheckSettings accessibility(final Matcher matcher, AccessibilityRegionType type);
    IEspressoCheckSettings region(SemanticsMatcher semanticsMatcher);
    IEspressoCheckSettings ignore(final SemanticsMatcher... matchers);
    /**
     * Unlike the Matcher overloads, each padded semantics overload accepts exactly one matcher.
     */
    IEspressoCheckSettings ignore(final SemanticsMatcher semanticsMatcher,Padding padding);
    IEspressoCheckSettings layout(final SemanticsMatcher... semanticsMatcher);
    IEspressoCheckSettings layout(final SemanticsMatcher semanticsMatcher, Padding paddings);
    /**
     * There is no ignoreColors overload for Hamcrest matchers; only semantics matchers reach
     * ignore colors through this name.
     */
    IEspressoCheckSettings ignoreColors(final SemanticsMatcher... semanticsMatcher);
    IEspressoCheckSettings ignoreColors(final SemanticsMatcher semanticsMatcher, Padding paddings);
    IEspressoCheckSettings strict(final SemanticsMatcher... semanticsMatcher);
    IEspressoCheckSettings strict(final SemanticsMatcher semanticsMatcher, Padding paddings);
    IEspressoCheckSettings accessibility(final SemanticsMatcher semanticsMatcher, AccessibilityRegionType type);
    /**
     * The read side on IEspressoCheckInternal is isNotSupportMap, next to isGoogleMap.
     */
    IEspressoCheckSettings isNotSupportGoogleMap();
    IEspressoCheckSettings id(int id);
    IEspressoCheckSettings dialog();
    IEspressoCheckSettings popup();
    /**
     * The three scrollRootElement overloads name the root by View, resource id or Matcher,
     * matching getScrollRootElement, getScrollRootElementId and getScrollRootElementMatcher.
     */
    IEspressoCheckSettings scrollRootElement(View element);
    IEspressoCheckSettings scrollRootElement(int resourceId);
    /**
     * Both this and setWaitBetweenStitches take the same int; the read side is
     * getWaitBetweenStitches.
     */
    IEspressoCheckSettings waitBetweenStitches(int waitBetweenStitches);
    IEspressoCheckSettings scrollRootElement(final Matcher scrollRootMatcher);
    /**
     * The second argument is an OVERLAP_EDGE; getStitchingOverlap reads the
     * overlap per edge.
     */
    IEspressoCheckSettings stitchingOverlap(int stitchingOverlap, OVERLAP_EDGE edge);
    /**
     * The read-side getters are getScreenShotMode and its overload with a default value.
     */
    IEspressoCheckSettings setScreenshotMode(ScreenshotMode screenshotMode);
    @Deprecated
    IEspressoCheckSettings setLazyLoadOptions(LazyLoadOptions lazyMode);
    IEspressoCheckSettings setWaitBeforeCapture(int waitBeforeCapture);
    IEspressoCheckSettings setWaitBetweenStitches(int waitBetweenStitches);
}
