/*
 * Holds a fixed rectangle and its accessibility type, all set at construction and never changed.
 * toString prints it as "(left, top) widthxheight type".
 */
package com.applitools.eyes.android.common;

/**
 * A fixed rectangle with the accessibility type it is checked as.
 */
public class AccessibilityRegionByRectangle {
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final AccessibilityRegionType type;

    /**
     * Arguments come as width, height, top, left, which is not the field order; for example (100,
     * 50, 10, 20, t) gives left 20, top 10, width 100, height 50.
     */
    public AccessibilityRegionByRectangle(int width, int height, int top, int left, AccessibilityRegionType type) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.type = type;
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

    public AccessibilityRegionType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "(" + left + ", " + top + ") " + width + "x" + height + " " + type;
    }
}
