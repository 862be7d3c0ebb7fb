/*
 * Holds the options for one visual check in an Espresso or Compose test and turns them into
 * ScreenshotSettings for capture. The target comes from a constructor or a region overload: a
 * Region, an Espresso Matcher, a Compose SemanticsMatcher, a View or a Bitmap. Fluent methods such
 * as ignore, layout, content and strict append SimpleRegionBySelectorHolder entries to four lists.
 * Other setters store capture options such as scroll root, stitching overlap, waits and screenshot
 * mode. Getters with a default-value overload fall back to that default, then to a Configuration
 * constant, when their field is null. buildNMLScreenshotSettings reads all of this back, with the
 * superclass's hide-caret and stitch-content values, and flattens the four holder lists into one
 * list of selectors to locate.
 */
package com.applitools.eyes.android.espresso.fluent;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.compose.ui.test.SemanticsMatcher;

import com.applitools.android.screenshotprovider.RegionSelectorHolder;
import com.applitools.android.screenshotprovider.ScreenshotSettings;
import com.applitools.android.screenshotprovider.ViewSelectorHolder;
import com.applitools.eyes.android.common.AccessibilityRegionType;
import com.applitools.eyes.android.common.DensitySettings;
import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.core.fluent.CheckSettings;
import com.applitools.eyes.android.espresso.AccessibilityRegionBySelector;
import com.applitools.eyes.android.espresso.regions.SimpleRegionBySelectorHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.Matcher;

/**
 * Encapsulates the settings for a <b>specific check call</b> for Android applications.
 */
public class EspressoCheckSettings extends CheckSettings<IEspressoCheckSettings> implements IEspressoCheckSettings, IEspressoCheckInternal, IEspressoCheckTarget, Cloneable {
    /**
     * Target matcher used for Espresso.
     */
    private Matcher mTargetMatcher;
    /**
     * Target semantics matcher used for Espresso Compose.
     */
    private SemanticsMatcher mTargetSemanticsMatcher;
    /**
     * Target view.
     */
    private View mTargetView;
    /**
     * Flag for google map.
     */
    private boolean mGoogleMap = false;

    /**
     * Turned on only by isNotSupportGoogleMap() and kept separate from mGoogleMap, which comes
     * from the boolean constructor; setting one never changes the other.
     */
    private boolean mIsNotSupportMap = false;

    /**
     * View id.
     */
    private Integer mId;

    /**
     * Flag for dialog view.
     */
    private boolean mDialog = false;

    /**
     * Flag for popup view.
     */
    private boolean mPopupView = false;

    /**
     * Three independent ways to name the scrollable container: a view id, a View or a Matcher.
     * hasScrollRootElement() is true when any one of them is non-null, and setting one never
     * clears the others.
     */
    private Integer scrollRootElementId = null;

    private View scrollRootElement = null;

    private Matcher scrollRootElementMatcher = null;

    /**
     * Image to check in place of a located target. It is paired with isBitmap, which only the
     * Bitmap constructor sets to true; clone copies both fields.
     */
    private Bitmap mBitmap = null;

    private boolean isBitmap = false;


    /**
     * Stitching options
     */

    private Integer[] mStitchingOverlap = new Integer[OVERLAP_EDGE.values().length];

    /**
     * Screenshot mode.
     */
    private ScreenshotMode mScreenshotMode = null;

    /**
     * Null means unset, and getLazyLoadOptions then hands out a fresh default instance.
     * setWaitBetweenStitches also fills this field when it is still null.
     */
    private LazyLoadOptions mLazyLoadOptions = null;

    /**
     * Waits are in milliseconds and boxed, so null can mean unset. The getters below then fall
     * back to the caller's default or to a Configuration constant.
     */
    private Integer mWaitBeforeCaptureMillis = null;

    private Integer mWaitBetweenStitchesMillis = null;

    private DensitySettings mDensitySettings = null;
    /**
     * Selector-based regions, one list per match type, each kept in the order the fluent calls
     * added them. The ignore-colors list is filled by both content and ignoreColors. All four
     * lists start empty.
     */
    private List<SimpleRegionBySelectorHolder> mIgnoreRegionHolders = new ArrayList<>();
    private List<SimpleRegionBySelectorHolder> mLayoutRegionHolders = new ArrayList<>();
    private List<SimpleRegionBySelectorHolder> mStrictRegionHolders = new ArrayList<>();
    private List<SimpleRegionBySelectorHolder> mIgnoreColorsRegionHolders = new ArrayList<>();

    /**
     * Ctor
     */
    EspressoCheckSettings() {
        super();
    }

    EspressoCheckSettings(Bitmap bitmap) {
        super();
        // Checks the argument with ArgumentGuard before storing it. isBitmap is set only in this
        // constructor, so it marks settings built from an image.
        ArgumentGuard.notNull(bitmap, "Check bitmap");
        this.mBitmap = bitmap;
        this.isBitmap = true;
    }

    /**
     * Ctor
     *
     * @param region Selected region.
     */
    EspressoCheckSettings(Region region) {
        // A Region target is kept by the superclass and read back through getTargetRegion() when
        // the screenshot settings are built.
        super(region);
    }

    /**
     * Ctor
     *
     * @param targetMatcher The Matcher that would be used to retrieve the selected region.
     */
    EspressoCheckSettings(Matcher targetMatcher) {
        mTargetMatcher = targetMatcher;
    }

    /**
     * Ctor
     */
    EspressoCheckSettings(SemanticsMatcher semanticsMatcher) {
        mTargetSemanticsMatcher = semanticsMatcher;
    }

    /**
     * Ctor
     *
     * @param targetView The targetView that would be used to retrieve the selected region.
     */
    EspressoCheckSettings(View targetView) {
        mTargetView = targetView;
    }

    /**
     * Ctor
     *
     * @param isGoogleMap the flag for ignoring google map.
     */
    EspressoCheckSettings(boolean isGoogleMap) {
        mGoogleMap = isGoogleMap;
    }

    /**
     * Returns the target for the check, or {@code null} if no target was set.
     *
     * @return Matcher to Android Espresso framework that identifies the target to be used for check.
     */
    @Override
    public Matcher getTargetMatcher() {
        return mTargetMatcher;
    }


    /**
     * Returns the target for the check, or {@code null} if no target was set.
     *
     * @return Matcher to Android Compose Espresso framework that identifies the target to be used for check.
     */
    public SemanticsMatcher getTargetSemanticsMatcher() {
        return mTargetSemanticsMatcher;
    }

    /**
     * @return The target view for the check, or {@code null} if no target was set.
     */
    @Override
    public View getTargetView() {
        return mTargetView;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public boolean isBitmap() {
        return this.isBitmap;
    }

    /**
     * @return the flag for google map.
     */
    @Override
    public boolean isGoogleMap() {
        return mGoogleMap;
    }

    @Override
    public boolean isNotSupportMap() {
        return mIsNotSupportMap;
    }

    /**
     * @return The view id.
     */
    @Override
    public Integer getId() {
        return mId;
    }

    /**
     * @return The flag for dialog view.
     */
    @Override
    public boolean isDialogView() {
        return mDialog;
    }

    /**
     * @return The flag for popup view.
     */
    @Override
    public boolean isPopupView() {
        return mPopupView;
    }

    @Override
    public View getScrollRootElement() {
        return scrollRootElement;
    }

    @Override
    public Integer getScrollRootElementId() {
        return scrollRootElementId;
    }

    @Override
    public Matcher getScrollRootElementMatcher() {
        return scrollRootElementMatcher;
    }

    @Override
    public boolean hasScrollRootElement() {
        // Any one of the three forms is enough. For example, after only scrollRootElement(42) the
        // id is non-null and this returns true.
        return scrollRootElementId != null || scrollRootElement != null || scrollRootElementMatcher != null;
    }

    @Override
    public IEspressoCheckSettings region(Region region) {
        // Changes only the superclass Region target. A matcher, semantics matcher or view set
        // earlier stays, and buildNMLScreenshotSettings passes each non-null target on.
        super.updateTargetRegion(region);
        return this;

    }

    @Override
    public IEspressoCheckSettings region(SemanticsMatcher semanticsMatcher) {
        // Matcher and SemanticsMatcher targets replace each other: setting one clears the other. A
        // Region or View target is left as it is.
        mTargetSemanticsMatcher = semanticsMatcher;
        mTargetMatcher = null;
        return this;
    }

    @Override
    public IEspressoCheckSettings region(Matcher selector) {
        mTargetMatcher = selector;
        mTargetSemanticsMatcher = null;
        return this;
    }

    @Override
    public IEspressoCheckSettings ignore(Matcher... matchers) {
        // Each matcher becomes its own holder with no padding, in argument order. A call with no
        // matchers adds nothing.
        for (Matcher matcher : matchers) {
            mIgnoreRegionHolders.add(new SimpleRegionBySelectorHolder(this,matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings ignore(Matcher padded, Padding padding, Matcher... matchers) {
        // The first matcher is required and the rest are optional, and all of them get the same
        // padding. For example, ignore(a, p, b, c) adds three holders a, b and c, each padded by
        // p, in that order.
        mIgnoreRegionHolders.add(new SimpleRegionBySelectorHolder(this,padded, padding));
        for (Matcher matcher : matchers) {
            mIgnoreRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher, padding));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings layout(Matcher... matchers) {
        // Same pattern as ignore, but the holders go into the layout list.
        for (Matcher matcher : matchers) {
            mLayoutRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings layout(Matcher padded, Padding padding, Matcher... matchers) {
        mLayoutRegionHolders.add(new SimpleRegionBySelectorHolder(this, padded, padding));
        for (Matcher matcher : matchers) {
            mLayoutRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher, padding));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings content(Matcher... matchers) {
        // Content regions go into the same list that ignoreColors fills, so both end up as one
        // match type in the built settings.
        for (Matcher matcher : matchers) {
            mIgnoreColorsRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings content(Matcher padded, Padding padding, Matcher... matchers) {
        mIgnoreColorsRegionHolders.add(new SimpleRegionBySelectorHolder(this, padded, padding));
        for (Matcher matcher : matchers) {
            mIgnoreColorsRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher, padding));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings strict(Matcher... matchers) {
        // Same pattern as ignore, into the strict list.
        for (Matcher matcher : matchers) {
            mStrictRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings strict(Matcher padded, Padding padding, Matcher... matchers) {
        mStrictRegionHolders.add(new SimpleRegionBySelectorHolder(this,padded, padding));
        for (Matcher matcher : matchers) {
            mStrictRegionHolders.add(new SimpleRegionBySelectorHolder(this,matcher, padding));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings accessibility(Matcher selector, AccessibilityRegionType regionType) {
        // Matcher-based accessibility regions go to the superclass through accessibility_, not
        // into a holder list here. They are therefore not among the selectors gathered in
        // buildNMLScreenshotSettings.
        super.accessibility_(new AccessibilityRegionBySelector(selector, regionType));
        return this;
    }

    @Override
    public IEspressoCheckSettings ignore(SemanticsMatcher... matchers) {
        // The Compose overloads mirror the Matcher ones, but each padded form takes a single
        // SemanticsMatcher. The holder records that it wraps a semantics matcher, and the
        // converter at the end of the class uses that to pick how to wrap it.
        for (SemanticsMatcher matcher : matchers) {
            mIgnoreRegionHolders.add(new SimpleRegionBySelectorHolder(this,matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings ignore(SemanticsMatcher matcher, Padding padding) {
        mIgnoreRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher, padding));
        return this;
    }

    @Override
    public IEspressoCheckSettings layout(SemanticsMatcher... matchers) {
        for (SemanticsMatcher matcher : matchers) {
            mLayoutRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings layout(SemanticsMatcher semanticsMatcher, Padding padding) {
        mLayoutRegionHolders.add(new SimpleRegionBySelectorHolder(this, semanticsMatcher, padding));
        return this;
    }

    @Override
    public IEspressoCheckSettings ignoreColors(SemanticsMatcher... matchers) {
        for (SemanticsMatcher matcher : matchers) {
            mIgnoreColorsRegionHolders.add(new SimpleRegionBySelectorHolder(this, matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings ignoreColors(SemanticsMatcher semanticsMatcher, Padding padding) {
        mIgnoreColorsRegionHolders.add(new SimpleRegionBySelectorHolder(this, semanticsMatcher, padding));
        return this;
    }

    @Override
    public IEspressoCheckSettings strict(SemanticsMatcher... matchers) {
        for (SemanticsMatcher matcher : matchers) {
            mStrictRegionHolders.add(new SimpleRegionBySelectorHolder(this,matcher));
        }
        return this;
    }

    @Override
    public IEspressoCheckSettings strict(SemanticsMatcher semanticsMatcher, Padding padding) {
        mStrictRegionHolders.add(new SimpleRegionBySelectorHolder(this, semanticsMatcher, padding));
        return this;
    }

    @Override
    public IEspressoCheckSettings accessibility(SemanticsMatcher matcher, AccessibilityRegionType regionType) {
        //todo - handle accessibility
        return null;
    }

    @Override
    public IEspressoCheckSettings isNotSupportGoogleMap() {
        // Sets only mIsNotSupportMap; isGoogleMap() still reports the value given to the
        // constructor.
        mIsNotSupportMap = true;
        return this;
    }

    /**
     * @param viewId The view id.
     * @return The instance for chaining.
     */
    @Override
    public IEspressoCheckSettings id(int viewId) {
        // Stored boxed, so getId() returns null until this is called.
        mId = viewId;
        return this;
    }

    /**
     * @return The check settings for dialog view.
     */
    @Override
    public IEspressoCheckSettings dialog() {
        // dialog() and popup() both lead to captureDialog() in buildNMLScreenshotSettings. They
        // differ only in which flag getter reports them.
        mDialog = true;
        return this;
    }

    @Override
    public IEspressoCheckSettings popup() {
        mPopupView = true;
        return this;
    }

    @Override
    public IEspressoCheckSettings fully() {
        // The superclass returns its generic self type; the cast brings back the Espresso-specific
        // interface so chaining continues.
        return (EspressoCheckSettings) super.fully();
    }

    @Override
    public IEspressoCheckSettings fully(boolean fully) {
        return (EspressoCheckSettings) super.fully(fully);
    }

    @Override
    public IEspressoCheckSettings scrollRootElement(View view) {
        this.scrollRootElement = view;
        return this;
    }

    @Override
    public IEspressoCheckSettings waitBetweenStitches(int millis) {
        // Unlike setWaitBetweenStitches, this setter leaves mLazyLoadOptions as it is.
        this.mWaitBetweenStitchesMillis = millis;
        return this;
    }

    @Override
    public IEspressoCheckSettings scrollRootElement(int id) {
        this.scrollRootElementId = id;
        return this;
    }

    @Override
    public IEspressoCheckSettings scrollRootElement(Matcher matcher) {
        this.scrollRootElementMatcher = matcher;
        return this;
    }

    @Override
    public IEspressoCheckSettings stitchingOverlap(int overlapPX, OVERLAP_EDGE edge) {
        // A null edge is ignored and a negative overlap is clamped to 0. So stitchingOverlap(-8,
        // TOP) stores 0, and stitchingOverlap(30, BOTTOM) stores 30 in the slot at BOTTOM's
        // ordinal of the array, which has one slot per OVERLAP_EDGE value.
        if (edge != null) {
            this.mStitchingOverlap[edge.ordinal()] = Math.max(overlapPX, 0);
        }
        return this;
    }

    @Override
    public int getStitchingOverlap(OVERLAP_EDGE edge) {
        // Passes no default, so an edge that was never set reads as 0.
        return this.getStitchingOverlap(edge, null);
    }

    @Override
    public int getStitchingOverlap(OVERLAP_EDGE edge, Integer defaultValue) {
        // A null slot means the edge was never set. With nothing set, getStitchingOverlap(TOP, 25)
        // returns 25 and getStitchingOverlap(TOP, null) returns 0. A null edge fails at ordinal().
        if (mStitchingOverlap[edge.ordinal()] == null) {
            return defaultValue == null ? 0 : defaultValue;
        }

        return mStitchingOverlap[edge.ordinal()];
    }

    @Override
    public IEspressoCheckSettings setScreenshotMode(ScreenshotMode screenshotMode) {
        this.mScreenshotMode = screenshotMode;
        return this;
    }

    @Override
    public ScreenshotMode getScreenShotMode() {
        return this.getScreenShotMode(null);
    }

    @Override
    public ScreenshotMode getScreenShotMode(ScreenshotMode defaultValue) {
        // Fallback order: the stored mode, then the caller's default, then
        // Configuration.DEFAULT_SCREENSHOT_MODE.
        if (mScreenshotMode == null) {
            return defaultValue == null ? Configuration.DEFAULT_SCREENSHOT_MODE : defaultValue;
        }

        return mScreenshotMode;
    }

    @Override
    public IEspressoCheckSettings setLazyLoadOptions(LazyLoadOptions lazyLoadOptions) {
        mLazyLoadOptions = lazyLoadOptions;
        return this;
    }

    @Override
    @Deprecated
    public LazyLoadOptions getLazyLoadOptions() {
        return getLazyLoadOptions(null);
    }

    @Override
    @Deprecated
    public LazyLoadOptions getLazyLoadOptions(LazyLoadOptions defaultValue) {
        if (mLazyLoadOptions == null) {
            // Never returns null. With nothing stored and no default it builds a new
            // LazyLoadOptions on each call, so callers cannot use null to detect that nothing was
            // set.
            return defaultValue == null ? new LazyLoadOptions() : defaultValue;
        }

        return mLazyLoadOptions;
    }

    @Override
    public IEspressoCheckSettings setWaitBeforeCapture(int millis) {
        this.mWaitBeforeCaptureMillis = millis;
        return this;
    }

    @Override
    public IEspressoCheckSettings setWaitBetweenStitches(int millis) {
        // The wait is stored first so that getWaitBetweenStitches() below reads it. For example,
        // setWaitBetweenStitches(300) with no lazy options creates LazyLoadOptions(300), while
        // lazy options that already exist stay unchanged.
        mWaitBetweenStitchesMillis = millis;

        if (mLazyLoadOptions == null) {
            mLazyLoadOptions = new LazyLoadOptions(this.getWaitBetweenStitches());
        }

        return this;
    }

    @Override
    public int getWaitBeforeCapture() {
        return this.getWaitBeforeCapture(null);
    }

    @Override
    public int getWaitBeforeCapture(Integer defaultValue) {
        // Fallback order as for the screenshot mode. buildNMLScreenshotSettings passes 0, so an
        // unset wait becomes 0 ms there instead of DEFAULT_WAIT_BEFORE_CAPTURE.
        if (mWaitBeforeCaptureMillis == null) {
            return defaultValue == null ? Configuration.DEFAULT_WAIT_BEFORE_CAPTURE : defaultValue;
        }

        return mWaitBeforeCaptureMillis;
    }

    @Override
    public int getWaitBetweenStitches() {
        return this.getWaitBetweenStitches(null);
    }

    @Override
    public int getWaitBetweenStitches(Integer defaultValue) {
        if (mWaitBetweenStitchesMillis == null) {
            // Falls back to DEFAULT_WAIT_BETWEEN_STITCHES, the value the lazy-load options are
            // seeded with when setWaitBetweenStitches creates them.
            return defaultValue == null ? Configuration.DEFAULT_WAIT_BETWEEN_STITCHES : defaultValue;
        }

        return mWaitBetweenStitchesMillis;
    }

    /**
     * Sets the density settings.
     *
     * @param densitySettings settings density settings
     * @return The instance for chaining
     */
    public IEspressoCheckSettings setDensitySettings(DensitySettings densitySettings) {
        this.mDensitySettings = densitySettings;
        return this;
    }

    public DensitySettings getDensitySettings() {
        return this.mDensitySettings;
    }

    @Override
    public List<SimpleRegionBySelectorHolder> getIgnoreRegionHolders() {
        // Returns the list itself, so a caller that adds to it changes these settings directly.
        return mIgnoreRegionHolders;
    }

    @Override
    public void setIgnore(List<GetRegion> ignore) {
        // Passes each entry to ignore(GetRegion), an overload not defined in this class. An empty
        // list does nothing; a null list throws NullPointerException at the loop.
        for (GetRegion region : ignore) {
            this.ignore(region);
        }
    }

    @Override
    public List<SimpleRegionBySelectorHolder> getLayoutRegionHolders() {
        return mLayoutRegionHolders;
    }

    @Override
    public void setLayout(List<GetRegion> layout) {
        // Same delegation as setIgnore, one entry at a time, to layout(GetRegion).
        for (GetRegion region : layout) {
            this.layout(region);
        }
    }

    @Override
    public List<SimpleRegionBySelectorHolder> getStrictRegionHolders() {
        return mStrictRegionHolders;
    }

    @Override
    public void setStrict(List<GetRegion> strict) {
        // Same delegation as setIgnore, to strict(GetRegion).
        for (GetRegion region : strict) {
            this.strict(region);
        }
    }

    @Override
    public List<SimpleRegionBySelectorHolder> getIgnoreColorsRegionHolders() {
        return mIgnoreColorsRegionHolders;
    }

    @Override
    public void setContent(List<GetRegion> content) {
        // Same delegation as setIgnore, to content(GetRegion).
        for (GetRegion region : content) {
            this.content(region);
        }
    }

    @Override
    public EspressoCheckSettings clone() {
        // Starts from the no-argument constructor and lets the superclass copy its own state
        // before the fields of this class are copied one by one.
        EspressoCheckSettings checkSettings = new EspressoCheckSettings();
        super.populateClone(checkSettings);
        checkSettings.mTargetMatcher = mTargetMatcher;
        checkSettings.mTargetSemanticsMatcher = mTargetSemanticsMatcher;
        checkSettings.mTargetView = mTargetView;

        checkSettings.mGoogleMap = mGoogleMap;
        checkSettings.mIsNotSupportMap = mIsNotSupportMap;
        checkSettings.mId = mId;
        checkSettings.mDialog = mDialog;
        checkSettings.mPopupView = mPopupView;
        checkSettings.isBitmap = isBitmap;
        checkSettings.mBitmap = mBitmap;

        // The overlap array is copied, so calling stitchingOverlap on the clone does not change
        // this object.
        checkSettings.mStitchingOverlap = Arrays.copyOf(mStitchingOverlap, mStitchingOverlap.length);
        checkSettings.scrollRootElementId = scrollRootElementId;
        checkSettings.scrollRootElement = scrollRootElement;
        checkSettings.scrollRootElementMatcher = scrollRootElementMatcher;

        checkSettings.mScreenshotMode = mScreenshotMode;
        checkSettings.mLazyLoadOptions = mLazyLoadOptions;
        checkSettings.mWaitBeforeCaptureMillis = mWaitBeforeCaptureMillis;
        checkSettings.mWaitBetweenStitchesMillis = mWaitBetweenStitchesMillis;

        // The four holder lists are assigned by reference, so regions added to either object later
        // show up in both. The holders inside them still refer to the settings object that created
        // them.
        checkSettings.mIgnoreRegionHolders = mIgnoreRegionHolders;
        checkSettings.mLayoutRegionHolders = mLayoutRegionHolders;
        checkSettings.mStrictRegionHolders = mStrictRegionHolders;
        checkSettings.mIgnoreColorsRegionHolders = mIgnoreColorsRegionHolders;

        return checkSettings;
    }

    @Override
    public String toString() {
        // Prints the superclass region arrays next to the holder lists kept here, because the two
        // kinds of region are stored separately.
        return "EspressoCheckSettings{" +
                "mTargetMatcher=" + mTargetMatcher +
                ", mTargetSemanticsMatcher=" + mTargetSemanticsMatcher +
                ", mTargetView=" + mTargetView +
                ", mGoogleMap=" + mGoogleMap +
                ", mIsNotSupportMap=" + mIsNotSupportMap +
                ", mId=" + mId +
                ", mDialog=" + mDialog +
                ", mPopupView=" + mPopupView +
                ", mBitmap=" + mBitmap +
                ", scrollRootElementId=" + scrollRootElementId +
                ", scrollRootElement=" + scrollRootElement +
                ", scrollRootElementMatcher=" + scrollRootElementMatcher +
                ", ignoreRegions=" + Arrays.toString(getIgnoreRegions()) +
                ", layoutRegions=" + Arrays.toString(getLayoutRegions()) +
                ", strictRegions=" + Arrays.toString(getStrictRegions()) +
                ", contentRegions=" + Arrays.toString(getContentRegions()) +
                ", mIgnoreRegionHolders=" + mIgnoreRegionHolders +
                ", mLayoutRegionHolders=" + mLayoutRegionHolders +
                ", mStrictRegionHolders=" + mStrictRegionHolders +
                ", mIgnoreColorsRegionHolders=" + mIgnoreColorsRegionHolders +
                ", floatingRegions=" + Arrays.toString(getFloatingRegions()) +
                ", accessibilityRegions=" + Arrays.toString(getAccessibilityRegions()) +
                ", mStitchingOverlap=" + Arrays.toString(mStitchingOverlap) +
                ", mLazyLoadOptions=" + mLazyLoadOptions +
                ", mScreenshotMode=" + mScreenshotMode +
                ", mWaitBeforeCaptureMillis=" + mWaitBeforeCaptureMillis +
                ", mWaitBetweenStitchesMillis=" + mWaitBetweenStitchesMillis +
                '}';
    }

    /**
     * Requires API level 26 (Android O), like the converter it calls. Builds a new
     * ScreenshotSettings on each call from this object's state and the superclass values.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public ScreenshotSettings buildNMLScreenshotSettings() {
        ScreenshotSettings screenshotSettings = new ScreenshotSettings();


        screenshotSettings.setHideCaret(this.getHideCaret());
        // Passing 0 makes an unset wait-before-capture 0 ms here, not the Configuration default
        // that getWaitBeforeCapture() would give.
        screenshotSettings.setWaitBeforeCapture(this.getWaitBeforeCapture(0));
        screenshotSettings.setFully(this.getStitchContent());
        screenshotSettings.setWaitBetweenStitches(this.getWaitBetweenStitches());

        // When both the View and the id forms are set, both are passed, the View first.
        if (this.getScrollRootElement() != null) {
            screenshotSettings.setScrollRootElement(this.getScrollRootElement());
        }

        if (this.getScrollRootElementId() != null) {
            screenshotSettings.setScrollRootElement(this.getScrollRootElementId());
        }

        // Each target kind that is set is passed in turn: Region, Matcher, SemanticsMatcher, then
        // View. Because the two region(...) matcher overloads clear each other, at most one of the
        // matcher targets is non-null when they were set through those calls.
        if (this.getTargetRegion() != null) {
            screenshotSettings.setRegion(this.getTargetRegion());
        }

        if (this.getTargetMatcher() != null) {
            screenshotSettings.setRegion(new RegionSelectorHolder(this.getTargetMatcher()));
        }

        if (this.getTargetSemanticsMatcher() != null) {
            screenshotSettings.setRegionBySemanticsMatcher(this.getTargetSemanticsMatcher());
        }

        if (this.getTargetView() != null) {
            screenshotSettings.setRegion(this.getTargetView());
        }

        // Dialog and popup settings both select dialog capture.
        if (this.isDialogView() || this.isPopupView()) {
            screenshotSettings.captureDialog();
        }

        // getLazyLoadOptions never returns null, so this runs on every build. It writes
        // delayBetweenScrolls back into this object through setWaitBetweenStitches, after
        // screenshotSettings has already taken its wait value.
        LazyLoadOptions lazyLoadOptions = this.getLazyLoadOptions();
        if (lazyLoadOptions != null) {
            this.setWaitBetweenStitches(lazyLoadOptions.delayBetweenScrolls);
        }

        // Collect the selectors whose regions have to be located on the screenshot
        ArrayList<ViewSelectorHolder> selectorsToFindRegionsFor = new ArrayList<>();
        // Selectors are appended by list (ignore-colors, ignore, layout, strict) and within each
        // list in the order they were added. The result carries only the selectors, not which list
        // each came from.
        if (this.getIgnoreColorsRegionHolders() != null) {
            selectorsToFindRegionsFor.addAll(simpleRegionBySelectorHoldersToViewSelectorHolders(this.getIgnoreColorsRegionHolders()));
        }
        if (this.getIgnoreRegionHolders() != null) {
            selectorsToFindRegionsFor.addAll(simpleRegionBySelectorHoldersToViewSelectorHolders(this.getIgnoreRegionHolders()));
        }
        if (this.getLayoutRegionHolders() != null) {
            selectorsToFindRegionsFor.addAll(simpleRegionBySelectorHoldersToViewSelectorHolders(this.getLayoutRegionHolders()));
        }
        if (this.getStrictRegionHolders() != null) {
            selectorsToFindRegionsFor.addAll(simpleRegionBySelectorHoldersToViewSelectorHolders(this.getStrictRegionHolders()));
        }
        screenshotSettings.setSelectorsToFindRegionsFor(selectorsToFindRegionsFor);
        return screenshotSettings;
    }

    /**
     * Makes one ViewSelectorHolder per holder, keeping their order. Semantics holders are wrapped
     * with forSemanticsMatcher, and all others by wrapping their Espresso Matcher.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private ArrayList<ViewSelectorHolder> simpleRegionBySelectorHoldersToViewSelectorHolders(List<SimpleRegionBySelectorHolder> regionHolders) {
        ArrayList<ViewSelectorHolder> selectorsToFindRegionsFor = new ArrayList<>();
        for (SimpleRegionBySelectorHolder regionHolder : regionHolders) {
            if (regionHolder.isSemantics()) {
                selectorsToFindRegionsFor.add(ViewSelectorHolder.forSemanticsMatcher(regionHolder.getSemanticsMatcher()));
            } else {
                selectorsToFindRegionsFor.add(new ViewSelectorHolder(regionHolder.getMatcher()));
            }
        }
        return selectorsToFindRegionsFor;
    }
}
