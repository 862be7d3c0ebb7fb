package com.applitools.eyes.android.components;

/**
 * The measured height of the list item at one adapter position and the column it lies in.
 * Equality goes by position only, so a set holds at most one item per position.
 */
public class SizeItem {

    private final int position;
    private final int height;
    private final int column;

    public SizeItem(int position, int height, int column) {
        this.position = position;
        this.height = height;
        this.column = column;
    }

    public int getHeight() {
        return height;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return position == ((SizeItem) o).position;
    }

    @Override
    public int hashCode() {
        return position;
    }
}
