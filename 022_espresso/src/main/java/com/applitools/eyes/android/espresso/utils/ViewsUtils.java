/*
 * Finds a view of one of the given classes in a view tree by running a visitor over it with
 * ViewTraverser.
 */
package com.applitools.eyes.android.espresso.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewsUtils {

    private ViewsUtils() {}

    public static <T extends ViewGroup> T find(ViewGroup root, List<Class<T>> types) {
        final TypeMatchVisitor<T> visitor = new TypeMatchVisitor<>(types);
        ViewTraverser.withVisitor(visitor).traverse(root);
        return visitor.getMatch();
    }

    private static class TypeMatchVisitor<T extends View> implements ViewTraverser.ViewVisitor {
        private final List<Class<T>> types;

        private T matchedView = null;

        private TypeMatchVisitor(List<Class<T>> types) {
            this.types = types;
        }

        @Override
        public void visit(View v) {
            // A later matching view overwrites an earlier one, so getMatch returns the last match
            // visited, or null when nothing matched.
            for (Class<T> type : types) {
                if (type.isInstance(v)) {
                    matchedView = (T) v;
                    break;
                }
            }
        }

        T getMatch() {
            return matchedView;
        }
    }
}
