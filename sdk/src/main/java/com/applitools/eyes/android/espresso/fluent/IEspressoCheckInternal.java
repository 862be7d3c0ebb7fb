/*
 * Declares the read side of an Espresso check's settings, alongside ICheckSettingsInternal. It
 * covers the check target (matcher, view, id, bitmap, map, dialog and popup flags), the scroll
 * root, per-edge stitching overlap, screenshot mode, lazy-load options and the two waits. It also
 * exposes lists of region holders and setters that take GetRegion lists. Each getter overloaded
 * with a defaultValue parameter sits beside a no-argument form.
 */
package com.applitools.eyes.android.espresso.fluent;

import android.graphics.Bitmap;
import android.view.View;

import com.applitools.android.screenshotprovider.ScreenshotSettings;
import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;
import com.applitools.eyes.android.espresso.regions.SimpleRegionBySelectorHolder;

import java.util.List;

import org.hamcrest.Matcher;

public interface IEspressoCheckInternal extends ICheckSettingsInternal {
    /**
     * Interface fields are implicitly public, static and final, so every implementer and caller
     * sees this one shared value of zero.
     */
    static final int DEFAULT_STITCHING_OVERLAP = 0;
    Matcher getTargetMatcher();
    View getTargetView();

    boolean isGoogleMap();
    boolean isNotSupportMap();

    Integer getId();
    boolean isDialogView();
    boolean isPopupView();

    View getScrollRootElement();
    Integer getScrollRootElementId();
    Matcher getScrollRootElementMatcher();
    boolean hasScrollRootElement();

    boolean isBitmap();
    Bitmap getBitmap();

    int getStitchingOverlap(OVERLAP_EDGE overlapEdge);

    int getStitchingOverlap(OVERLAP_EDGE overlapEdge, Integer defaultValue);

    ScreenshotMode getScreenShotMode();

    ScreenshotMode getScreenShotMode(ScreenshotMode defaultValue);

    LazyLoadOptions getLazyLoadOptions();

    LazyLoadOptions getLazyLoadOptions(LazyLoadOptions defaultValue);

    int getWaitBeforeCapture();

    int getWaitBeforeCapture(Integer defaultValue);

    int getWaitBetweenStitches();

    int getWaitBetweenStitches(Integer defaultValue);

    /**
     * ScreenshotSettings come from the same screenshotprovider package whose region providers
     * RegionProviderFactory returns when isNML is true.
     */
    ScreenshotSettings buildNMLScreenshotSettings();

    List<SimpleRegionBySelectorHolder> getIgnoreRegionHolders();

    void setIgnore(List<GetRegion> getRegions);

    List<SimpleRegionBySelectorHolder> getLayoutRegionHolders();

    void setLayout(List<GetRegion> getRegions);

    List<SimpleRegionBySelectorHolder> getStrictRegionHolders();

    void setStrict(List<GetRegion> getRegions);

    List<SimpleRegionBySelectorHolder> getIgnoreColorsRegionHolders();

    void setContent(List<GetRegion> getRegions);
}
