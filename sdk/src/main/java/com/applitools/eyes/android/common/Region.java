package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A rectangle in pixels. The constructor takes width and height first, then top before left.
 */
public class Region {
    public static final Region EMPTY = new Region(0, 0, 0, 0);

    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public Region(int width, int height, int top, int left) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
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

    /**
     * True when the region covers no pixels, whatever its position.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    @Override
    public String toString() {
        return "(" + left + ", " + top + ") " + width + "x" + height;
    }
}
