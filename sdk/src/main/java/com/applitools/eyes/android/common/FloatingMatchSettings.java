/*
 * Copies a region's bounds into its own final fields at construction, so later changes seen
 * through that region do not reach this object. The four offsets are stored as given, with no
 * range or sign check.
 */
package com.applitools.eyes.android.common;

/**
 * A region whose content may move by up to the given offsets without counting as a difference.
 */
public class FloatingMatchSettings {
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final int maxUpOffset;
    private final int maxDownOffset;
    private final int maxLeftOffset;
    private final int maxRightOffset;

    /**
     * region must not be null. For example, a region at (10, 20) of size 100x40 with offsets 5, 5,
     * 0, 0 prints as "(10, 20) 100x40 offsets [up 5, down 5, left 0, right 0]".
     */
    public FloatingMatchSettings(Region region, int maxUpOffset, int maxDownOffset, int maxLeftOffset, int maxRightOffset) {
        this.left = region.getLeft();
        this.top = region.getTop();
        this.width = region.getWidth();
        this.height = region.getHeight();
        this.maxUpOffset = maxUpOffset;
        this.maxDownOffset = maxDownOffset;
        this.maxLeftOffset = maxLeftOffset;
        this.maxRightOffset = maxRightOffset;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxUpOffset() {
        return maxUpOffset;
    }

    public int getMaxDownOffset() {
        return maxDownOffset;
    }

    public int getMaxLeftOffset() {
        return maxLeftOffset;
    }

    public int getMaxRightOffset() {
        return maxRightOffset;
    }

    @Override
    public String toString() {
        return "(" + left + ", " + top + ") " + width + "x" + height + " offsets [up " + maxUpOffset
                + ", down " + maxDownOffset + ", left " + maxLeftOffset + ", right " + maxRightOffset + "]";
    }
}
