package com.applitools.eyes.android.components;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that walk a view tree with LayoutTraverser and pick views by type. Only views
 * whose own visibility is VISIBLE count.
 */
public class ViewsUtils {

    /**
     * @param view The view from which we start the search.
     * @param types The type of the view to find.
     * @param <T> The type of the view to find.
     * @return An instance of the requested type, or {@code null} if no such view exists in the view
     *     tree rooted by the given view, OR view is not visible.
     */
    public static <T extends ViewGroup> T find(ViewGroup view, List<Class<T>> types) {
        // An empty types list yields null. A null list throws NullPointerException as soon as a
        // view is processed.
        FinderByType<T> processor = new FinderByType<>(types);
        LayoutTraverser traverser = LayoutTraverser.build(processor);
        traverser.traverse(view);
        return processor.getView();
    }

    /**
     * @param view The view from which we start the search.
     * @param types The type of the view to find.
     * @param <T> The type of the view to find.
     * @return An instance of the requested type, or {@code null} if no such view exists in the view
     *     tree rooted by the given view, OR view is not visible.
     */
    public static <T extends View> T findView(ViewGroup view, List<Class<T>> types) {
        FinderByType<T> processor = new FinderByType<>(types);
        LayoutTraverser traverser = LayoutTraverser.build(processor);
        traverser.traverse(view);
        return processor.getView();
    }

    /**
     * Get all visible views of specific types under top view
     * @param view The view from which we start the search.
     * @param types The types of the views to find.
     * @param <T> The type of the views to find.
     * @return All visible views of the given types in the tree rooted by the given view.
     */
    public static <T extends View> List<T> findAll(ViewGroup view, List<Class<T>> types) {
        // An empty types list yields an empty list, never null. Matches appear in the order the
        // traverser visits them.
        FindByType<T> processor = new FindByType<>(types);
        LayoutTraverser traverser = LayoutTraverser.build(processor);
        traverser.traverse(view);
        return processor.getViews();
    }

    private ViewsUtils() {}

    // To find view of the specific types
    private static class FinderByType<T extends View> implements LayoutTraverser.Processor {

        private final List<Class<T>> mTypes;
        private T mView = null;

        private FinderByType(List<Class<T>> types) {
            this.mTypes = types;
        }

        @Override
        public void process(View view) {
            for (Class<T> type : mTypes) {
                // The mView == null test keeps the first visible match in visit order, so later
                // matches never replace it.
                if (type.isInstance(view) && mView == null && view.getVisibility() == View.VISIBLE) {
                    // The cast holds because isInstance just passed for this type.
                    mView = (T) view;
                    break;
                }
            }
        }

        T getView() {
            return mView;
        }
    }

    // To find all views of the specific types
    private static class FindByType<T extends View> implements LayoutTraverser.Processor {

        private final List<Class<T>> mTypes;
        private List<T> mViews = null;

        private FindByType(List<Class<T>> types) {
            this.mTypes = types;
            this.mViews = new ArrayList<>();
        }

        @Override
        public void process(View view) {
            for (Class<T> type : mTypes) {
                // There is no break here, so a view matching several listed types is added once
                // per matching type.
                if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
                    mViews.add((T) view);
                }
            }
        }

        List<T> getViews() {
            return mViews;
        }
    }
}
