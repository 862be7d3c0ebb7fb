/*
 * An immutable point in pixels; the Region constructor takes the region's top-left corner, so its
 * width and height are dropped.
 */
package com.applitools.eyes.android.common;

/**
 * A point in pixels.
 */
public class Location {
    private final int x;
    private final int y;

    public Location(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The top-left corner of the region.
     */
    public Location(Region region) {
        this(region.getLeft(), region.getTop());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
