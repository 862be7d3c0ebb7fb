/*
 * Locates views in an Android view tree and among the process's top-level windows. The find
 * helpers pass a type-matching processor to LayoutTraverser, which calls process for each view
 * under the root; the processor then reports the first visible match or all visible matches.
 * getGlobalWindowViews collects the window roots, and the popup and dialog lookups scan that list
 * by window type.
 */
package com.applitools.eyes.android.components;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewsUtils {
    private ViewsUtils() { }

    /**
     * Same search as findView but bound to ViewGroup; the result is cast to T without a check, so
     * T must fit the requested types.
     */
    public static <T extends ViewGroup> T find(ViewGroup root, List<? extends Class> clazz) {
        FinderByType<T> finderByType = new FinderByType(clazz);
        LayoutTraverser.build(finderByType).traverse(root);
        return finderByType.getView();
    }

    public static <T extends View> T findView(ViewGroup root, List<? extends Class> clazz) {
        FinderByType<T> finderByType = new FinderByType(clazz);
        LayoutTraverser.build(finderByType).traverse(root);
        return finderByType.getView();
    }

    /**
     * Returns an empty list, not null, when nothing visible matches.
     */
    public static <T extends View> List<T> findAll(ViewGroup root, List<? extends Class> clazz) {
        FindByType<T> findByType = new FindByType(clazz);
        LayoutTraverser.build(findByType).traverse(root);
        return findByType.getViews();
    }

    private static class FinderByType<T extends View> implements LayoutTraverser.Processor {

        private final List<? extends Class> mTypes;
        private T mView = null;

        private FinderByType(final List<? extends Class> types) {
            mTypes = types;
        }

        /**
         * Keeps only the first visible view that is an instance of any listed type, in
         * LayoutTraverser's visiting order; once mView is set, later views are ignored.
         */
        @Override
        public void process(final View view) {
            for (Class type : mTypes) {
                if (type.isInstance(view) && mView == null) {
                    // A matching view that is not VISIBLE is skipped, so a later visible view of
                    // that type can still be chosen.
                    if (view.getVisibility() == View.VISIBLE) {
                        mView = (T)view;
                        break;
                    }
                }
            }
        }

        T getView() {
            return mView;
        }
    }

    private static class FindByType<T extends View> implements LayoutTraverser.Processor {
        private final List<? extends Class> mTypes;
        private List<T> mViews = null;

        private FindByType(final List<? extends Class> types) {
            mTypes = types;
            mViews = new ArrayList<>();
        }

        @Override
        public void process(final View view) {
            // There is no break here, so a view that matches two listed types is added twice.
            for (Class type : mTypes) {
                if (type.isInstance(view)) {
                    if (view.getVisibility() == View.VISIBLE) {
                        mViews.add((T)view);
                    }
                }
            }
        }

        List<T> getViews() {
            return mViews;
        }
    }

    @SuppressLint("PrivateApi")
    public static List<View> getGlobalWindowViews() {
        try {
            List<View> viewList = new ArrayList<>();
            // From API 29 (Q), the public WindowInspector API returns the window roots directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                viewList = WindowInspector.getGlobalWindowViews();
            } else {
                // Older platforms: read the window views from WindowManagerGlobal via reflection
                Class windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstanceMethod = windowManagerGlobalClass.getMethod("getInstance");
                Object windowManagerGlobal = getInstanceMethod.invoke(null);
                Field mViewsField = windowManagerGlobalClass.getDeclaredField("mViews");
                mViewsField.setAccessible(true);
                Object mViews = mViewsField.get(windowManagerGlobal);
                // The private mViews field may hold either a List or an array; both are accepted,
                // and anything else counts as failure.
                if (mViews instanceof List) {
                    viewList = (List<View>) mViews;
                } else if (mViews instanceof View[]) {
                    viewList = Arrays.asList(((View[]) mViews));
                } else {
                    throw new IllegalStateException("Can't get all window views!");
                }
            }

            // A null list becomes an empty one, but any exception, including the
            // IllegalStateException above, makes the method return null instead.
            return viewList == null ? new ArrayList<View>() : viewList;

        } catch (Exception e) {
            return null;
        }
    }

    public static View getPopupPanel() {
        for(View view : getGlobalWindowViews()) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            // Returns the first window in list order whose type is an application sub-panel, or
            // null if there is none.
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL) {
                return view;
            }
        }

        return null;
    }

    public static View getDialog() {
        for(View view : getGlobalWindowViews()) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            // Same scan as getPopupPanel, but it matches the plain application window type.
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                return view;
            }
        }

        return null;
    }
}
