package com.applitools.eyes.android.components;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.util.List;

public class ComponentsUtils {
    public static boolean checkViewForType(final ViewGroup viewGroup, List<Class> classes) {
        for (Class aClass : classes) {
            // Matches subclasses too; an empty list or null view yields false.
            if (aClass.isInstance(viewGroup)) return true;
        }
        return false;
    }

    /**
     * The metrics of the activity's display, sized to the area the app may use, so bars the
     * system keeps for itself (e.g. a bottom navigation bar) are not counted.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
}
