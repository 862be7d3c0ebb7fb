/*
 * Pairs a view found by a selector with its location, returned together by the provider's
 * matcher-based findView.
 */
package com.applitools.eyes.android.components;

import android.view.View;

public class ViewAndLocation {

  private View mView;
  /**
   * Holds x then y, counted from the top-left corner; the passed array is stored without copying.
   */
  private int[] location;

  public ViewAndLocation(View view, int[] location) {
    this.mView = view;
    this.location = location;
  }

  public View getView() {
    return mView;
  }

  public int[] getLocation() {
    return location;
  }
}
