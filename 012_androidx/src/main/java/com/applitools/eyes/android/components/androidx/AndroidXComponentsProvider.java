/*
 * Finds the view that scrolls on an AndroidX screen, measures how tall its content is, and scrolls
 * it. findScrollableView(Activity) picks a root from the first visible fragment or from the
 * content frame, then searches it for a known scrolling type. getFullScrollableHeight dispatches
 * on that view's type to a measurer for each widget, while scroll, scrollToTop and scrollBehavior
 * move the view or its CoordinatorLayout ancestor. View changes are handed to the UI thread
 * through runOnUiThread, and the RecyclerView measurer blocks its calling thread with
 * Thread.sleep. Checks for RecyclerView and ViewPager2 sit in try blocks that swallow
 * NoClassDefFoundError when those libraries are absent.
 */
package com.applitools.eyes.android.components.androidx;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import com.applitools.eyes.android.components.ComponentsUtils;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.SizeItem;
import com.applitools.eyes.android.components.ViewsUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidXComponentsProvider implements IComponentsProvider {

    /**
     * With fragments attached to a FragmentActivity, only the first fragment whose view has a
     * visible on-screen rectangle is searched, and the loop stops there; if none is visible the
     * result is null. Otherwise the search starts at the first child of the android.R.id.content
     * frame.
     */
    @Override
    public View findScrollableView(Activity activity) {
        View scrollableView = null;
        if (activity instanceof FragmentActivity && !((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty()) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (Fragment fragment :
                    fragments) {
                View fragmentView = fragment.getView();
                if (fragmentView != null && fragmentView.getGlobalVisibleRect(new Rect())) {
                    scrollableView = findScrollableView((ViewGroup) fragmentView);
                    break;
                }
            }

        } else {
            // If the content frame has no children, getChildAt(0) yields null and the private
            // search throws its RuntimeException.
            scrollableView = findScrollableView((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }
        return scrollableView;
    }

    /**
     * Returns a pixel height that depends on the view type: the first child's height for
     * ScrollView and NestedScrollView, the view's own height for ViewPager2, a sum of item heights
     * for ListView, GridView and RecyclerView, and 0 for any other type. Views that fall past the
     * first two branches are also sent back to the top afterwards.
     */
    @Override
    public int getFullScrollableHeight(Activity activity, View scrollableView) throws InterruptedException {
        int fullScrollableHeight = 0;
        if (scrollableView instanceof ScrollView) {
            return ((ScrollView) scrollableView).getChildAt(0).getHeight();
        } else if (scrollableView instanceof NestedScrollView) {
            return ((NestedScrollView) scrollableView).getChildAt(0).getHeight();
        } else if (scrollableView instanceof ListView) {
            fullScrollableHeight = getListViewFullScrollableHeight((ListView) scrollableView);
        } else if (scrollableView instanceof GridView) {
            fullScrollableHeight = getGridViewFullScrollableHeight((GridView) scrollableView);
        } else {
            try {
                // An instanceof check against a class missing from the app's classpath can raise
                // NoClassDefFoundError, which is why each optional type check has its own try
                // block.
                if (scrollableView instanceof ViewPager2) {
                    return scrollableView.getHeight();
                }
            } catch (NoClassDefFoundError e) {
                //ignore if ViewPager2 not added to the project
            }
            try {
                if (scrollableView instanceof RecyclerView) {
                    fullScrollableHeight = getRecyclerViewFullScrollableHeight(activity, (RecyclerView) scrollableView);
                    // The measurer leaves the list scrolled down, so this queues another return to
                    // position 0 on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((RecyclerView) scrollableView).scrollToPosition(0);
                        }
                    });
                } else {
                    // Reached for views of no listed type, whose height stays 0; only AbsListView
                    // subclasses other than ListView and GridView take the smooth-scroll branch,
                    // since those two were handled above.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollableView instanceof AbsListView) {
                                ((AbsListView) scrollableView).smoothScrollToPosition(0);
                            } else {
                                scrollableView.scrollTo(0, 0);
                            }
                        }
                    });
                }
            } catch (NoClassDefFoundError e) {
                //ignore if RecyclerView not added to the project
            }
        }
        return fullScrollableHeight;
    }

    /**
     * Returns the top inset that the AppBarLayout scrolling behavior gives the content, or 0. If
     * the view's own layout params are not CoordinatorLayout params, the lookup climbs to the
     * ancestor that sits directly inside a CoordinatorLayout.
     */
    @Override
    public int getBehaviorOffset(Activity activity, View scrollableView) {
        int behaviorOffset = 0;
        // Any exception along the way, such as a failed cast when no CoordinatorLayout ancestor
        // exists, leaves the offset at 0.
        try {
            if (scrollableView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                behaviorOffset = getBehaviorHeight((CoordinatorLayout.LayoutParams) scrollableView.getLayoutParams(), activity);
            } else {
                //this code need to get height of appbar layout if behavior parameter not set directly to the scrollable view
                behaviorOffset = tryGetBehaviorHeightFromParentView((ViewGroup) scrollableView, activity);
            }
        } catch (Exception e) {
            //ignore
        }
        return behaviorOffset;
    }

    /**
     * Scrolls the nearest CoordinatorLayout ancestor, not the scrollable view itself, by offset
     * pixels vertically; unlike getBehaviorOffset, exceptions here are not caught, and the scroll
     * runs on the calling thread.
     */
    public void scrollBehavior(View scrollableView, int offset) {
        CoordinatorLayout coordinatorLayout = getCoordinatorLayout((ViewGroup) scrollableView);
        coordinatorLayout.scrollBy(0, offset);
    }

    /**
     * ViewPager2 is left where it is. RecyclerView does not support absolute scrollTo, so it jumps
     * to adapter position 0 instead. Other views get scrollTo(0, 0).
     */
    @Override
    public void scrollToTop(Activity activity, View scrollableView) {
        try {
            if (scrollableView instanceof ViewPager2) {
                return;
            }
        } catch (NoClassDefFoundError e) {
            //ignore if ViewPager2 not added to the project
        }
        try {
            if (scrollableView instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((RecyclerView) scrollableView).scrollToPosition(0);
                    }
                });
                return;
            }
        } catch (NoClassDefFoundError e) {
            //ignore if RecyclerView not added to the project
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollableView.scrollTo(0, 0);
            }
        });

    }

    /**
     * Moves the view one capture step down. RecyclerView scrolls by offset relative to its current
     * position. ListView and GridView scroll by offset through scrollListBy, which exists only
     * from API 19, so older devices do not move. Other views go to an absolute y of offset * (step
     * + 1); for example, offset 800 at step 2 lands at y = 2400.
     */
    @Override
    public void scroll(Activity activity, View scrollableView, final int offset, final int step) {
        try {
            if (scrollableView instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollableView.scrollBy(0, offset);
                    }
                });
                return;
            }
        } catch (NoClassDefFoundError e) {
            //ignore if RecyclerView not added to the project
        }
        if (scrollableView instanceof ListView || scrollableView instanceof GridView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 19) {
                        ((AbsListView) scrollableView).scrollListBy(offset);
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollableView.scrollTo(scrollableView.getScrollX(), (offset * (step + 1)));
                }
            });
        }
    }

    /**
     * Returns the theme's actionBarSize in pixels when the action bar exists and is showing: the
     * support action bar for AppCompatActivity, the framework one otherwise. Returns 0 when the
     * bar is missing or hidden, or when the attribute does not resolve.
     */
    @Override
    public int getApplicationBarHeight(Activity activity) {
        int result = 0;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() == null || !appCompatActivity.getSupportActionBar().isShowing()) {
                return result;
            }
            TypedValue tv = new TypedValue();
            if (appCompatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                result = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        } else {
            if (activity.getActionBar() == null || !activity.getActionBar().isShowing()) {
                return result;
            }
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                result = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        }
        return result;
    }

    /**
     * Checks mainView itself against the list first and returns it on a match; only otherwise is
     * the hierarchy below it searched with ViewsUtils.find, so a root that already matches wins
     * over any nested scroller.
     */
    private View findScrollableView(ViewGroup mainView) {
        if (mainView == null) {
            throw new RuntimeException("The main layout is not presented on the screen");
        }
        View scrollableView = null;
        // RecyclerView and ViewPager2 are added in guarded blocks, so the list still holds the
        // four framework and core types when those libraries are absent.
        List<Class<?>> typesList = new ArrayList<>();
        typesList.add(ScrollView.class);
        typesList.add(NestedScrollView.class);
        typesList.add(ListView.class);
        typesList.add(GridView.class);
        try {
            typesList.add(RecyclerView.class);
        } catch (NoClassDefFoundError e) {
            //ignore if RecyclerView not added to the project
        }
        try {
            typesList.add(ViewPager2.class);
        } catch (NoClassDefFoundError e) {
            //ignore if ViewPager2 not added to the project
        }
        boolean viewGroupIsScrollable = ComponentsUtils.checkViewForType(mainView, typesList);
        if (viewGroupIsScrollable) {
            scrollableView = mainView;
        } else {
            scrollableView = ViewsUtils.find(mainView, typesList);
        }
        return scrollableView;
    }

    /**
     * Resets to position 0, then scrolls through the list one view height at a time, recording the
     * height of every adapter position that is laid out during a pass, and finally sums those
     * heights. Each pass sleeps 100 ms per adapter item, so 50 items over six passes block the
     * calling thread for about 30 seconds.
     */
    private int getRecyclerViewFullScrollableHeight(final Activity activity, final RecyclerView recyclerView) throws InterruptedException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });

        int scrollStep;
        Set<SizeItem> itemSet = new HashSet<>();
        int itemsCount = 0;
        if (recyclerView.getAdapter() != null) {
            itemsCount = recyclerView.getAdapter().getItemCount();
        }

        int numColumns = 1;
        // The span count serves as the column count; with any other layout manager it stays 1 and
        // every recorded item is summed.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            numColumns = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            numColumns = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        }
        int allItemsHeight = 0;
        // One downward pass per screenful, plus one more because the bound is inclusive. For
        // example, 50 items with 10 laid-out children gives ceil(50 / 10) = 5, so passes 0 to 5
        // run six times. With no children laid out yet, one item per screenful is assumed.
        int scrollAmount = (int) Math.ceil((double) itemsCount / Math.max(1, recyclerView.getChildCount()));
        for (scrollStep = 0; scrollStep <= scrollAmount; scrollStep++) {
            for (int i = 0; i < itemsCount; i++) {
                //this sleep need to finish animation which will be run on RecyclerView scrolling
                Thread.sleep(100);
                // findViewByPosition returns null for positions not laid out at that moment, so
                // each pass records only the items currently attached.
                if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager().findViewByPosition(i) != null) {
                    SizeItem sizeItem = new SizeItem(i, recyclerView.getLayoutManager().findViewByPosition(i).getHeight());
                    itemSet.add(sizeItem);
                }
            }
            // The scroll is queued on the UI thread and not awaited; the following pass reads
            // positions only after its own sleeps.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollBy(0, recyclerView.getHeight());
                }
            });
        }
        //after checking height of items we need to reset RecyclerView view to the default position (scroll to first item)
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
        // For grids, pads the set until its size is a multiple of the span count, copying the
        // height of the item at position size - 1 into each new position. For example, 5 recorded
        // items with 2 columns gain position 5 with item 4's height, giving 6.
        if (numColumns != 1) {
            while (itemSet.size() % numColumns != 0) {
                SizeItem sizeItem = null;
                for (SizeItem item :
                        itemSet) {
                    if (item.getPosition() == itemSet.size() - 1) {
                        sizeItem = item;
                        break;
                    }
                }
                itemSet.add(new SizeItem(itemSet.size(), sizeItem.getHeight()));
            }
        }
        // Grids add only the item that starts each row, at positions 0, numColumns, 2 * numColumns
        // and so on; with 6 items and 2 columns that is positions 0, 2 and 4, so each row counts
        // once, at its first item's height.
        for (SizeItem item :
                itemSet) {
            if (numColumns != 1) {
                if (item.getPosition() % numColumns == 0) {
                    allItemsHeight += item.getHeight();
                }
            } else {
                allItemsHeight += item.getHeight();
            }
        }
        return allItemsHeight;
    }

    /**
     * Builds a fresh row for every adapter position without a recycled view, measures it at
     * exactly the list's width with unbounded height, and sums the measured heights on the calling
     * thread. An adapter must be set, since its count is read directly.
     */
    private int getListViewFullScrollableHeight(ListView listView) {

        int allItemsHeight = 0;
        int itemsCount = listView.getAdapter().getCount();
        for (int i = 0; i < itemsCount; i++) {
            View childView = listView.getAdapter().getView(i, null, listView);
            childView.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            allItemsHeight += childView.getMeasuredHeight();
        }
        return allItemsHeight;
    }

    /**
     * Measures each item at the grid's column width and adds the height of the item that completes
     * each full row, plus one height for a trailing partial row.
     */
    private int getGridViewFullScrollableHeight(GridView gridView) {

        int allItemsHeight = 0;
        int itemsCount = gridView.getAdapter().getCount();
        int numColumns = gridView.getNumColumns();
        int columnWidth;
        // getColumnWidth exists from API 16; below that the private mColumnWidth field is read
        // reflectively, and a missing or inaccessible field becomes a RuntimeException.
        if (Build.VERSION.SDK_INT >= 16) {
            columnWidth = gridView.getColumnWidth();
        } else {
            try {
                Field field = GridView.class.getDeclaredField("mColumnWidth");
                field.setAccessible(true);
                columnWidth = (Integer) field.get(gridView);
                field.setAccessible(false);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        boolean shouldAddHeight = true;
        for (int i = 0; i < itemsCount; i++) {
            View childView = gridView.getAdapter().getView(i, null, gridView);
            childView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            // With 3 columns, i = 2 and i = 5 close rows, so items 2 and 5 supply the heights of
            // the first two rows.
            if ((i + 1) % numColumns == 0) {
                allItemsHeight += childView.getMeasuredHeight();
            }
            int availableItems = (itemsCount - (i + 1));
            if (availableItems != 0) {
                // Any partial last row is counted once, using the height of the item after which
                // fewer than numColumns items remain. For example, with 7 items and 3 columns the
                // total is h2 + h4 + h5.
                if (itemsCount % numColumns != 0 && availableItems < numColumns && shouldAddHeight) {
                    allItemsHeight += childView.getMeasuredHeight();
                    shouldAddHeight = false;
                }
            }
        }
        return allItemsHeight;
    }

    /**
     * Returns 0 unless the params carry an AppBarLayout.ScrollingViewBehavior. The field is looked
     * up on the superclass of the behavior's class, and any reflection failure is printed and also
     * yields 0.
     */
    private int getBehaviorHeight(CoordinatorLayout.LayoutParams layoutParams, Activity activity) {
        int behaviorHeight = 0;
        if (layoutParams.getBehavior() != null) {
            if (layoutParams.getBehavior() instanceof AppBarLayout.ScrollingViewBehavior) {
                try {
                    //Reads the top space the ScrollingViewBehavior sets for the content
                    Field field = ((AppBarLayout.ScrollingViewBehavior) layoutParams.getBehavior()).getClass().getSuperclass().getDeclaredField("tempRect1");
                    field.setAccessible(true);
                    Rect tempRect1Value = (Rect) field.get(layoutParams.getBehavior());
                    behaviorHeight = tempRect1Value.top;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return behaviorHeight;
    }

    /**
     * Climbs parents until it reaches a view whose direct parent is a CoordinatorLayout, then
     * reads that view's layout params. There is no depth limit, so the walk ends only at a match
     * or when a cast or a null parent throws.
     */
    private int tryGetBehaviorHeightFromParentView(ViewGroup view, Activity activity) {
        if (view.getParent() instanceof CoordinatorLayout) {
            return getBehaviorHeight((CoordinatorLayout.LayoutParams) view.getLayoutParams(), activity);
        } else {
            return tryGetBehaviorHeightFromParentView((ViewGroup) view.getParent(), activity);
        }
    }

    /**
     * Same upward walk as tryGetBehaviorHeightFromParentView, but it returns the CoordinatorLayout
     * parent itself.
     */
    private CoordinatorLayout getCoordinatorLayout(ViewGroup scrollableView) {
        if (scrollableView.getParent() instanceof CoordinatorLayout) {
            return (CoordinatorLayout) scrollableView.getParent();
        } else {
            return getCoordinatorLayout((ViewGroup) scrollableView.getParent());
        }
    }
}
