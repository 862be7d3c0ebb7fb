/*
 * Holds the match level, the compare flags and six kinds of region lists for one check. The
 * setters replace a null list with a new empty one, and the lists start empty. The copy
 * constructor gives a new settings object whose lists can be changed without touching the source.
 * The JsonProperty names give the region lists short keys in JSON.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * How a checkpoint is compared with its baseline: the match level and flags, plus the regions of
 * one check (in the coordinates of the checked image). Region lists are never null.
 */
public class ImageMatchSettings {
    private MatchLevel matchLevel;
    private ExactMatchSettings exact;
    /**
     * The caret is ignored by default; ignoreDisplacements and enablePatterns start false.
     */
    private boolean ignoreCaret = true;
    private boolean ignoreDisplacements;
    private boolean enablePatterns;
    /**
     * Stays null unless it is set.
     */
    private AccessibilitySettings accessibilitySettings;
    private List<Region> ignoreRegions = new ArrayList<>();
    private List<Region> layoutRegions = new ArrayList<>();
    private List<Region> strictRegions = new ArrayList<>();
    private List<Region> contentRegions = new ArrayList<>();
    private List<FloatingMatchSettings> floatingRegions = new ArrayList<>();
    private List<AccessibilityRegionByRectangle> accessibilityRegions = new ArrayList<>();

    /**
     * STRICT, ignoring the caret, with no regions.
     */
    public ImageMatchSettings() {
        this(MatchLevel.STRICT);
    }

    /**
     * The level is stored as given, null included.
     */
    public ImageMatchSettings(MatchLevel matchLevel) {
        this.matchLevel = matchLevel;
    }

    /**
     * A copy whose region lists can be changed without touching the source.
     */
    public ImageMatchSettings(ImageMatchSettings source) {
        this.matchLevel = source.matchLevel;
        // exact is copied through its own copy constructor; accessibilitySettings is shared by
        // reference, and because its fields are final it cannot change through either copy.
        this.exact = source.exact == null ? null : new ExactMatchSettings(source.exact);
        this.ignoreCaret = source.ignoreCaret;
        this.ignoreDisplacements = source.ignoreDisplacements;
        this.enablePatterns = source.enablePatterns;
        this.accessibilitySettings = source.accessibilitySettings;
        // Each list is a new list holding the same element objects, so adding or removing regions
        // on the copy leaves the source alone, but the elements are shared.
        this.ignoreRegions = new ArrayList<>(source.ignoreRegions);
        this.layoutRegions = new ArrayList<>(source.layoutRegions);
        this.strictRegions = new ArrayList<>(source.strictRegions);
        this.contentRegions = new ArrayList<>(source.contentRegions);
        this.floatingRegions = new ArrayList<>(source.floatingRegions);
        this.accessibilityRegions = new ArrayList<>(source.accessibilityRegions);
    }

    public MatchLevel getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(MatchLevel matchLevel) {
        this.matchLevel = matchLevel;
    }

    public ExactMatchSettings getExact() {
        return exact;
    }

    public void setExact(ExactMatchSettings exact) {
        this.exact = exact;
    }

    public boolean getIgnoreCaret() {
        return ignoreCaret;
    }

    public void setIgnoreCaret(boolean ignoreCaret) {
        this.ignoreCaret = ignoreCaret;
    }

    public boolean getIgnoreDisplacements() {
        return ignoreDisplacements;
    }

    public void setIgnoreDisplacements(boolean ignoreDisplacements) {
        this.ignoreDisplacements = ignoreDisplacements;
    }

    public boolean getEnablePatterns() {
        return enablePatterns;
    }

    public void setEnablePatterns(boolean enablePatterns) {
        this.enablePatterns = enablePatterns;
    }

    public AccessibilitySettings getAccessibilitySettings() {
        return accessibilitySettings;
    }

    public void setAccessibilitySettings(AccessibilitySettings accessibilitySettings) {
        this.accessibilitySettings = accessibilitySettings;
    }

    /**
     * In JSON this list is written as "ignore"; the other lists use "layout", "strict", "content",
     * "floating" and "accessibility".
     */
    @JsonProperty("ignore")
    public List<Region> getIgnoreRegions() {
        return ignoreRegions;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show here;
     * null becomes an empty list.
     */
    public void setIgnoreRegions(List<Region> ignoreRegions) {
        this.ignoreRegions = orEmpty(ignoreRegions);
    }

    @JsonProperty("layout")
    public List<Region> getLayoutRegions() {
        return layoutRegions;
    }

    public void setLayoutRegions(List<Region> layoutRegions) {
        this.layoutRegions = orEmpty(layoutRegions);
    }

    @JsonProperty("strict")
    public List<Region> getStrictRegions() {
        return strictRegions;
    }

    public void setStrictRegions(List<Region> strictRegions) {
        this.strictRegions = orEmpty(strictRegions);
    }

    @JsonProperty("content")
    public List<Region> getContentRegions() {
        return contentRegions;
    }

    public void setContentRegions(List<Region> contentRegions) {
        this.contentRegions = orEmpty(contentRegions);
    }

    @JsonProperty("floating")
    public List<FloatingMatchSettings> getFloatingRegions() {
        return floatingRegions;
    }

    public void setFloatingRegions(List<FloatingMatchSettings> floatingRegions) {
        this.floatingRegions = orEmpty(floatingRegions);
    }

    @JsonProperty("accessibility")
    public List<AccessibilityRegionByRectangle> getAccessibilityRegions() {
        return accessibilityRegions;
    }

    public void setAccessibilityRegions(List<AccessibilityRegionByRectangle> accessibilityRegions) {
        this.accessibilityRegions = orEmpty(accessibilityRegions);
    }

    /**
     * Gives a fresh empty list for null, so no two null-set fields end up sharing one list.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    @Override
    public String toString() {
        return "[matchLevel = " + matchLevel + ", exact = " + exact + ", ignoreCaret = " + ignoreCaret
                + ", ignoreDisplacements = " + ignoreDisplacements + ", enablePatterns = " + enablePatterns
                + ", accessibilitySettings = " + accessibilitySettings
                + ", ignore = " + ignoreRegions + ", layout = " + layoutRegions + ", strict = " + strictRegions
                + ", content = " + contentRegions + ", floating = " + floatingRegions
                + ", accessibility = " + accessibilityRegions + "]";
    }
}
