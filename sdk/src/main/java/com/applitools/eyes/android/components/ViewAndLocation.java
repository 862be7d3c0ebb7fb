/*
 * Holds a View together with an int array location, the result type of findView by Matcher;
 * toString prints the array's elements rather than its identity.
 */
package com.applitools.eyes.android.components;

import android.view.View;

import java.util.Arrays;

public class ViewAndLocation {

    private View mView;
    private int[] location;

    public ViewAndLocation(View view, int[] location) {
        mView = view;
        this.location = location;

    }

    public View getView() {
        return mView;
    }

    /**
     * Returns the stored array itself.
     */
    public int[] getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "ViewAndLocation{" +
                "mView=" + mView +
                ", location=" + Arrays.toString(location) +
                '}';
    }
}
