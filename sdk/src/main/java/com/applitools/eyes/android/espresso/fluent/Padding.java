/*
 * Immutable per-side margins in pixels; the constructor fixes all four values and the getters only
 * read them.
 */
package com.applitools.eyes.android.espresso.fluent;

/**
 * Extra pixels added around a region on each side; all zero by default.
 */
public class Padding {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * Zero on every side, the padding that coordinate regions in CheckSettings report.
     */
    public Padding() {
        this(0, 0, 0, 0);
    }

    public Padding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        // Lists all four sides by name.
        return "Padding{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + '}';
    }
}
