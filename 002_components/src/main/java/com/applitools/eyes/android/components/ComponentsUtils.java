package com.applitools.eyes.android.components;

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
}
