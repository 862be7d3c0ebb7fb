/*
 * Finds a view in a view tree that is an instance of any of the given classes by walking the tree
 * with a visitor that keeps the first match it sees.
 */
package com.applitools.eyes.android.espresso.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewsUtils {
    private ViewsUtils() {
    }

    /**
     * Returns null when nothing matches; which match counts as first depends on the order in which
     * ViewTreeWalker visits views.
     */
    public static <T extends ViewGroup> T find(ViewGroup root, List<Class<T>> types) {
        ViewTypeFinder<T> finder = new ViewTypeFinder<>(types);
        ViewTreeWalker.of(finder).walk(root);
        return finder.getFound();
    }

    private static class ViewTypeFinder<T extends View> implements ViewTreeWalker.ViewVisitor {
        private final List<Class<T>> types;
        private T found = null;

        private ViewTypeFinder(List<Class<T>> types) {
            this.types = types;
        }

        @Override
        public void visit(View view) {
            // The types list order matters only within one view; matching stops at the first type
            // that fits.
            for (Class<T> type : types) {
                if (this.found == null && type.isInstance(view)) {
                    // Only the first matching view visited is kept; later matches are ignored.
                    this.found = (T) view;
                    break;
                }
            }

        }

        T getFound() {
            return found;
        }
    }
}
