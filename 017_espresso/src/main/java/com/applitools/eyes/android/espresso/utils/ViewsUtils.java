/*
 * Searches a view hierarchy for views that are instances of any of a given list of classes. Each
 * search builds a visitor and hands it to ViewTreeWalker, which calls visit on each view it walks
 * under the container. Afterwards the visitor's collected state is read back. The visitors are
 * created fresh per call, so no state is shared between searches.
 */
package com.applitools.eyes.android.espresso.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class ViewsUtils {

    private ViewsUtils() {

    }

    /**
     * Returns the first matching view in ViewTreeWalker's visiting order, or null when nothing in
     * the tree matches.
     */
    public static <T extends ViewGroup> T find(final ViewGroup container, final List<Class<T>> classes) {
        final FirstMatchFinder<T> finder = new FirstMatchFinder<T>(classes);
        ViewTreeWalker.of(finder).walk(container);
        return finder.getFound();
    }

    /**
     * Returns every matching view in visiting order, or an empty list when none match.
     */
    public static <T extends View> List<T> findAll(final ViewGroup container, final List<Class<T>> classes) {
        final MatchCollector<T> collector = new MatchCollector<T>(classes);
        ViewTreeWalker.of(collector).walk(container);
        return collector.getResults();
    }

    /**
     * Keeps visiting after a match but ignores further views, so the result stays the first one
     * reached.
     */
    private static class FirstMatchFinder<T extends View> implements ViewTreeWalker.ViewVisitor {
        private final List<Class<T>> types;
        private T found = null;

        private FirstMatchFinder(List<Class<T>> types) {
            this.types = types;
        }

        @Override
        public void visit(View v) {
            for (Class<T> type : types) {
                if (found == null && type.isInstance(v)) {
                    // Only the first matching view visited is kept; later matches are ignored. The
                    // break only skips the remaining types for this view.
                    found = (T) v;
                    break;
                }
            }
        }

        T getFound() {
            return found;
        }
    }

    private static class MatchCollector<T extends View> implements ViewTreeWalker.ViewVisitor {
        private final List<Class<T>> types;
        private List<T> results = null;

        private MatchCollector(List<Class<T>> types) {
            this.types = types;
            results = new ArrayList<>();
        }

        @Override
        public void visit(View v) {
            // A view that is an instance of two listed types, for example a subclass and its
            // parent class, is added once per matching type.
            for (Class<T> type : types) {
                if (type.isInstance(v)) {
                    results.add((T) v);
                }
            }
        }

        List<T> getResults() {
            return results;
        }
    }
}
