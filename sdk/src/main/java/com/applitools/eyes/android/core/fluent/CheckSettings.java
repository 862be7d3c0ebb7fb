/*
 * Gathers the choices for one check through fluent calls that change this object and return it
 * cast to T, so a subclass chain keeps its own type; the session later reads the same object back
 * through the ICheckSettingsInternal getters. Region calls only append: each ignore, layout,
 * strict or content call adds one GetRegion entry, while floating adds one entry per region. The
 * nullable Boolean fields and the match level stay null until set, so a reader can tell "not
 * chosen" from an explicit false. populateClone lets a subclass copy the state into a new instance
 * whose lists then grow apart from these.
 */
package com.applitools.eyes.android.core.fluent;

import com.applitools.eyes.android.common.FloatingMatchSettings;
import com.applitools.eyes.android.common.GetRegion;
import com.applitools.eyes.android.common.IGetAccessibilityRegion;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.espresso.fluent.Padding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings of one check that do not depend on the platform: name, target region, capture
 * flags, match level and the regions that steer the match.
 */
@SuppressWarnings("unchecked")
public class CheckSettings<T> implements ICheckSettings<T>, ICheckSettingsInternal {

    private String name;
    private Region targetRegion;
    private boolean stitchContent = false;
    /**
     * Null until fully(...) is called; fully(false) stores an explicit false, which the interface
     * treats differently from null.
     */
    private Boolean fullPageScreenshot;
    private boolean hideCaret = false;
    /**
     * Null unless includeAllLayers() is called; nothing in this class sets it to false.
     */
    private Boolean includeAllLayers;
    private MatchLevel matchLevel;
    /**
     * Each entry is one provider that may yield several regions, e.g. ignore(a, b) then ignore(c)
     * leaves two entries holding three regions.
     */
    private List<GetRegion> ignoreRegions = new ArrayList<>();
    private List<GetRegion> layoutRegions = new ArrayList<>();
    private List<GetRegion> strictRegions = new ArrayList<>();
    private List<GetRegion> contentRegions = new ArrayList<>();
    private List<FloatingMatchSettings> floatingRegions = new ArrayList<>();
    private List<IGetAccessibilityRegion> accessibilityRegions = new ArrayList<>();

    protected CheckSettings() {
    }

    protected CheckSettings(Region region) {
        this.targetRegion = region;
    }

    protected void updateTargetRegion(Region region) {
        this.targetRegion = region;
    }

    /**
     * Protected, so only subclasses add accessibility regions; this class has no public adder for
     * them.
     */
    protected void accessibility_(IGetAccessibilityRegion accessibilityRegion) {
        accessibilityRegions.add(accessibilityRegion);
    }

    /**
     * Copies these settings into the clone; the region lists get copies of their own.
     */
    protected void populateClone(CheckSettings<T> clone) {
        clone.name = name;
        clone.targetRegion = targetRegion;
        clone.stitchContent = stitchContent;
        clone.fullPageScreenshot = fullPageScreenshot;
        clone.hideCaret = hideCaret;
        clone.includeAllLayers = includeAllLayers;
        clone.matchLevel = matchLevel;
        // A new list holding the same element objects: later additions to either instance do not
        // show in the other, but the region providers themselves are shared.
        clone.ignoreRegions = new ArrayList<>(ignoreRegions);
        clone.layoutRegions = new ArrayList<>(layoutRegions);
        clone.strictRegions = new ArrayList<>(strictRegions);
        clone.contentRegions = new ArrayList<>(contentRegions);
        clone.floatingRegions = new ArrayList<>(floatingRegions);
        clone.accessibilityRegions = new ArrayList<>(accessibilityRegions);
    }

    @Override
    public T withName(String name) {
        this.name = name;
        // Unchecked cast of this object to T; it matches only when T is the runtime subclass,
        // which is what the class-level warning suppression covers.
        return (T) this;
    }

    @Override
    public T hideCaret(boolean hideCaret) {
        this.hideCaret = hideCaret;
        return (T) this;
    }

    @Override
    public T fully() {
        return fully(true);
    }

    /**
     * Stitches the scrolled content and sets this check's full-page flag.
     */
    @Override
    public T fully(boolean fully) {
        // Both flags follow the one argument, so stitching cannot be turned on here without also
        // fixing the full-page flag.
        this.stitchContent = fully;
        this.fullPageScreenshot = fully;
        return (T) this;
    }

    @Override
    public T includeAllLayers() {
        this.includeAllLayers = true;
        return (T) this;
    }

    @Override
    public T matchLevel(MatchLevel matchLevel) {
        this.matchLevel = matchLevel;
        return (T) this;
    }

    @Override
    public T ignore(Region... regions) {
        // All given regions go into one RegionsByRectangle; a call with no regions still adds an
        // entry, holding an empty list.
        ignoreRegions.add(new RegionsByRectangle(regions));
        return (T) this;
    }

    /**
     * This overload is not declared in ICheckSettings, so it is reachable only through the class
     * type.
     */
    public T ignore(GetRegion region) {
        ignoreRegions.add(region);
        return (T) this;
    }

    @Override
    public T layout(Region... regions) {
        layoutRegions.add(new RegionsByRectangle(regions));
        return (T) this;
    }

    public T layout(GetRegion region) {
        layoutRegions.add(region);
        return (T) this;
    }

    @Override
    public T strict(Region... regions) {
        strictRegions.add(new RegionsByRectangle(regions));
        return (T) this;
    }

    public T strict(GetRegion region) {
        strictRegions.add(region);
        return (T) this;
    }

    @Override
    public T content(Region... regions) {
        contentRegions.add(new RegionsByRectangle(regions));
        return (T) this;
    }

    public T content(GetRegion region) {
        contentRegions.add(region);
        return (T) this;
    }

    @Override
    public T floating(int maxOffset, Region... regions) {
        // One entry per region, each with maxOffset on all four sides: floating(20, r1, r2) adds
        // two entries of 20, and a call with no regions adds nothing.
        for (Region region : regions) {
            floatingRegions.add(new FloatingMatchSettings(region, maxOffset, maxOffset, maxOffset, maxOffset));
        }
        return (T) this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Region getTargetRegion() {
        return targetRegion;
    }

    @Override
    public boolean getStitchContent() {
        return stitchContent;
    }

    @Override
    public Boolean getFullpageScreenshot() {
        return fullPageScreenshot;
    }

    @Override
    public boolean getHideCaret() {
        return hideCaret;
    }

    @Override
    public Boolean getIncludeAllLayers() {
        return includeAllLayers;
    }

    @Override
    public MatchLevel getMatchLevel() {
        return matchLevel;
    }

    @Override
    public GetRegion[] getIgnoreRegions() {
        // A new array on each call, so callers cannot change the list through it.
        return ignoreRegions.toArray(new GetRegion[0]);
    }

    @Override
    public GetRegion[] getLayoutRegions() {
        return layoutRegions.toArray(new GetRegion[0]);
    }

    @Override
    public GetRegion[] getStrictRegions() {
        return strictRegions.toArray(new GetRegion[0]);
    }

    @Override
    public GetRegion[] getContentRegions() {
        return contentRegions.toArray(new GetRegion[0]);
    }

    @Override
    public FloatingMatchSettings[] getFloatingRegions() {
        return floatingRegions.toArray(new FloatingMatchSettings[0]);
    }

    @Override
    public IGetAccessibilityRegion[] getAccessibilityRegions() {
        return accessibilityRegions.toArray(new IGetAccessibilityRegion[0]);
    }

    /**
     * Fixed regions given by coordinates.
     */
    private static class RegionsByRectangle implements GetRegion {
        private final List<Region> regions = new ArrayList<>();

        RegionsByRectangle(Region... regions) {
            Collections.addAll(this.regions, regions);
        }

        @Override
        public List<Region> getRegions() {
            // Returns the wrapper's own list rather than a copy.
            return regions;
        }

        @Override
        public Padding getPadding() {
            // Zero on every side, so coordinate regions are used exactly as given.
            return new Padding();
        }

        @Override
        public String toString() {
            return "RegionsByRectangle" + regions;
        }
    }
}
