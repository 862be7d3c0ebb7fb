/*
 * Declares how an implementation finds an activity's scrollable view, measures its full height,
 * behavior offset and app bar height, and scrolls it.
 */
package com.applitools.eyes.android.components;

import android.app.Activity;
import android.view.View;

@SuppressWarnings("unused")
public interface IComponentsProvider {
    View findScrollableView(Activity activity);
    /**
     * Callers must handle or pass on InterruptedException.
     */
    int getFullScrollableHeight(Activity activity, View parentView) throws InterruptedException;
    int getBehaviorOffset(Activity activity, View parentView);
    void scrollBehavior(View parentView, int offset);
    void scrollToTop(Activity activity, View parentView);
    void scroll(Activity activity, View parentView, int dy, int step);
    int getApplicationBarHeight(Activity activity);
}
