/*
 * Supplies the screen-capture code with views, sizes and scrolling for apps built on AndroidX,
 * reading the live UI through Espresso view actions and the activity's view tree. It finds the
 * scrollable container, works out its full content height, and scrolls it step by step and back to
 * the top. It also reads the offset added by a CoordinatorLayout behavior, the action bar height
 * and the viewport size, and it passes Google Maps capture to a helper. Scroll calls go through
 * runOnUiThread, and the Espresso lookups write their result into one-element arrays that the
 * anonymous actions fill in. RecyclerView and ViewPager2 checks sit in NoClassDefFoundError
 * guards, so a missing library only skips those branches.
 */
package com.applitools.eyes.android.components.androidx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.test.espresso.Espresso;
import androidx.test.espresso.NoMatchingViewException;
import androidx.test.espresso.UiController;
import androidx.test.espresso.ViewAction;
import androidx.test.espresso.matcher.RootMatchers;
import androidx.viewpager2.widget.ViewPager2;

import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.components.BaseComponentsProvider;
import com.applitools.eyes.android.components.ComponentsUtils;
import com.applitools.eyes.android.components.SizeItem;
import com.applitools.eyes.android.components.ViewsUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hamcrest.Matcher;

import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.isRoot;

/**
 * AndroidX version of the components provider. It keeps no state of its own; every method works
 * from the activity or view it is given, or from the root Espresso finds at call time.
 */
public class AndroidXComponentsProvider extends BaseComponentsProvider {

    @Override
    public View findScrollableView(Activity activity) {
        //For Fragments
        View scrollableView = null;
        boolean searchIsDone = false;
        // When a FragmentActivity holds fragments, only fragment views are searched: the first
        // fragment whose view is at least partly visible on screen is used, and its view must be a
        // ViewGroup.
        if (activity instanceof FragmentActivity && !((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty()) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                View fragmentView = fragment.getView();
                if (fragmentView != null && fragmentView.getGlobalVisibleRect(new Rect())) {
                    scrollableView = findScrollableView((ViewGroup) fragmentView);
                    break;
                }
            }
            // Set even when no fragment view was visible, so the content-frame fallback below is
            // skipped and null is returned in that case.
            searchIsDone = true;
        }
        if (scrollableView == null && !searchIsDone) {
            // The first child of the android.R.id.content frame is the root of the activity's own
            // layout; a missing child reaches the null check in the helper and throws.
            scrollableView = findScrollableView((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }
        return scrollableView;
    }

    /**
     * Returns the layout root itself when it is one of the scrollable types, otherwise whatever
     * ViewsUtils.find finds among its descendants for the same type list.
     */
    private View findScrollableView(ViewGroup view) {
        if (view == null) {
            throw new RuntimeException("The main layout is not presented on the screen");
        }
        List<Class<?>> typesList = new ArrayList<>();
        typesList.add(ScrollView.class);
        typesList.add(androidx.core.widget.NestedScrollView.class);
        typesList.add(android.widget.ListView.class);
        typesList.add(android.widget.GridView.class);
        try {
            // Adding the class literal throws NoClassDefFoundError when the RecyclerView library
            // is not on the classpath; the catch just leaves that type out of the search.
            typesList.add(RecyclerView.class);
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            typesList.add(ViewPager2.class);
        } catch (NoClassDefFoundError ignored) {
        }

        boolean viewGroupIsScrollable = ComponentsUtils.checkViewForType(view, typesList);
        return viewGroupIsScrollable ? view : ViewsUtils.find(view, typesList);
    }

    @Override
    public int getFullScrollableHeight(final Activity activity, final View scrollableView) throws InterruptedException {
        int maxScrollableHeight = 0;
        // ScrollView and NestedScrollView hold a single child, and the child's height is the full
        // height of the content.
        if (scrollableView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) scrollableView;
            return scrollView.getChildAt(0).getHeight();
        } else if (scrollableView instanceof androidx.core.widget.NestedScrollView) {
            androidx.core.widget.NestedScrollView scrollView = (androidx.core.widget.NestedScrollView) scrollableView;
            return scrollView.getChildAt(0).getHeight();

        } else if (scrollableView instanceof android.widget.ListView) {
            return getListViewFullScrollableHeight(activity, (android.widget.ListView) scrollableView);
        } else if (scrollableView instanceof android.widget.GridView) {
            return getGridViewFullScrollableHeight(activity, (android.widget.GridView) scrollableView);
        } else {
            try {
                // A ViewPager2 counts as not scrolling vertically, so its own on-screen height is
                // returned.
                if (scrollableView instanceof ViewPager2) {
                    return scrollableView.getHeight();
                }
            } catch (NoClassDefFoundError ignored) {
            }
            try {
                if (scrollableView instanceof RecyclerView) {
                    // The RecyclerView is measured by scrolling through it, then sent back to
                    // position 0 so capture starts at the top.
                    maxScrollableHeight = getRecyclerViewFullScrollableHeight(activity, (RecyclerView) scrollableView);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((RecyclerView) scrollableView).scrollToPosition(0);
                        }
                    });
                } else {
                    // Any other type gives a height of 0 and is only reset to the top; AbsListView
                    // subclasses use a smooth scroll to position 0.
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
            } catch (NoClassDefFoundError ignored) {
            }
        }
        // Only the RecyclerView branch and the fallback types reach this line, so 0 is returned
        // unless the RecyclerView measurement gave a value.
        return maxScrollableHeight;
    }

    @Override
    public int getBehaviorOffset(Activity activity, View scrollableView) {
        // Any exception while reading the offset is swallowed and the offset stays 0. For example,
        // climbing past the view tree without reaching a CoordinatorLayout ends in a
        // ClassCastException, so the result is 0.
        int behaviorOffset = 0;
        try {
            // If the scrollable view is a direct child of a CoordinatorLayout its own layout
            // params carry the behavior; otherwise the ancestors are climbed until one is.
            if (scrollableView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                behaviorOffset = getBehaviorHeight((CoordinatorLayout.LayoutParams) scrollableView.getLayoutParams(), activity);
            } else {
                behaviorOffset = tryGetBehaviorHeightFromParentView((ViewGroup) scrollableView, activity);
            }
        } catch (Exception e) {
        }
        return behaviorOffset;
    }

    @Override
    public void scrollBehavior(final Activity activity, final View scrollableView, final int offset) {
        // Scrolls the nearest CoordinatorLayout ancestor, not the scrollable view, so a collapsing
        // app bar can move by the given offset.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCoordinatorLayout((ViewGroup) scrollableView).scrollBy(0, offset);
            }
        });
    }

    @Override
    public void scrollToTop(final Activity activity, final View scrollableView) {
        try {
            // A ViewPager2 is left where it is, since getFullScrollableHeight treats it as its own
            // height and never scrolls it.
            if (scrollableView instanceof ViewPager2) {
                return;
            }
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            if (scrollableView instanceof RecyclerView) {
                // runOnUiThread queues the runnable when called off the main thread, so the scroll
                // may not have happened yet when this method returns.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((RecyclerView) scrollableView).scrollToPosition(0);
                    }
                });
                return;
            }
        } catch (NoClassDefFoundError ignored) {
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollableView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void scroll(final Activity activity, final View scrollableView, final int offset, final int step) {
        try {
            // RecyclerView scrolls relative to where it is now, so each call moves it by offset
            // pixels more.
            if (scrollableView instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollableView.scrollBy(0, offset);
                    }
                });
                return;
            }
        } catch (NoClassDefFoundError ignored) {
        }
        if (scrollableView instanceof android.widget.ListView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // scrollListBy exists only from API 19; on older devices the list is not
                    // scrolled at all.
                    if (Build.VERSION.SDK_INT >= 19) {
                        ((android.widget.ListView) scrollableView).scrollListBy(offset);
                    }
                }
            });
        } else if (scrollableView instanceof android.widget.GridView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 19) {
                        ((android.widget.GridView) scrollableView).scrollListBy(offset);
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Other views get an absolute position computed from the step index: with
                    // offset 500 and step 2 the view is put at y = 500 * 3 = 1500, and the
                    // horizontal scroll is kept.
                    scrollableView.scrollTo(scrollableView.getScrollX(), (offset * (step + 1)));
                }
            });
        }
    }

    @Override
    public int getApplicationBarHeight(Activity activity) {
        // Returns 0 unless an action bar is present and showing; AppCompat activities are asked
        // for their support action bar, others for the platform action bar.
        int actionBarHeight = 0;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null && appCompatActivity.getSupportActionBar().isShowing()) {
                TypedValue tv = new TypedValue();
                if (appCompatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    // Turns the theme's actionBarSize dimension into pixels for the current
                    // density; for example 56dp at density 2.0 gives 112 pixels.
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        } else {
            if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        }
        return actionBarHeight;
    }

    @Override
    public RectangleSize getViewportSize() {
        final int[] result = new int[2];
        // Espresso runs the action on the main thread and perform blocks until it has finished, so
        // the array is filled when the next return reads it; the array is there because anonymous
        // classes cannot assign captured locals.
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device viewport size";
            }

            @Override
            public void perform(UiController uiController, View view) {

                Activity activity = getActivityFromViewContext(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }

                DisplayMetrics metrics = ComponentsUtils.getDisplayMetrics(activity);

                result[0] = metrics.widthPixels;
                // The status bar height is taken off the display height; for example a 1080 x 2340
                // display with a 63-pixel status bar gives a viewport of 1080 x 2277.
                result[1] = (metrics.heightPixels - getStatusBarHeight(activity));
            }
        });
        return new RectangleSize(result[0], result[1]);
    }

    @Override
    public Activity getCurrentActivity() {
        // Returns whatever activity getActivityFromViewContext gives for the root view, with no
        // null check, unlike the other lookups.
        final Activity[] result = {null};
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get device screen size";
            }

            @Override
            public void perform(UiController uiController, View view) {
                result[0] = getActivityFromViewContext(view);
            }
        });
        return result[0];
    }

    @Override
    public View findView(final int viewId) {
        final View[] findView = {null};
        try {
            Espresso.onView(isRoot()).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Find view by getId";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    Activity activity = getActivityFromViewContext(view);
                    if (activity == null) {
                        throw new IllegalStateException("Could not get activity!");
                    }

                    // If no view has this id in the activity, findViewById gives null and null is
                    // returned. The exception below covers only the case where the displayed root
                    // cannot be matched.
                    findView[0] = activity.findViewById(viewId);
                    // A ScrollView or NestedScrollView is replaced by its single child, so the
                    // caller gets the content view rather than the scrolling frame.
                    if (findView[0] instanceof ScrollView) {
                        findView[0] = ((ScrollView) findView[0]).getChildAt(0);
                    } else if (findView[0] instanceof NestedScrollView) {
                        findView[0] = ((NestedScrollView) findView[0]).getChildAt(0);
                    }
                }
            });
        } catch (NoMatchingViewException e) {
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", viewId));
        }
        return findView[0];
    }

    @Override
    public View findView(final Matcher matcher) {
        final View[] findView = {null};
        try {
            // The matcher has to match exactly one displayed view for Espresso to run the action.
            Espresso.onView(matcher).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    // The matched view is made non-focusable as a side effect, which changes its
                    // state in the app under test.
                    view.setFocusable(false);
                    findView[0] = view;
                }
            });
        } catch (NoMatchingViewException e) {
            throw new ObjectNotFoundException(String.format("Object not found by specified matcher [%s]", matcher));
        }
        return findView[0];
    }

    /**
     * @return Returns name of currently launched screen.
     */
    @Override
    public String getCurrentScreenName() {
        // The empty default stays only if the action is never run; a missing activity throws
        // instead.
        final String[] name = {""};
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get activity name";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromViewContext(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                // The simple class name of the activity, without its package, serves as the screen
                // name.
                name[0] = activity.getClass().getSimpleName();
            }
        });

        return name[0];
    }

    /**
     * @return Returns name of the application under test.
     */
    @Override
    public String getAppName() {
        final String[] name = {""};
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Get application name";
            }

            @Override
            public void perform(UiController uiController, View view) {
                Activity activity = getActivityFromViewContext(view);
                if (activity == null) {
                    throw new IllegalStateException("Could not get activity!");
                }
                // labelRes is 0 when the application label is a literal string; that label, or
                // an empty string, is used then.
                int stringId = activity.getApplicationInfo().labelRes;
                CharSequence label = activity.getApplicationInfo().nonLocalizedLabel;
                // A resource label is looked up through the activity, so the text follows the
                // current locale.
                name[0] = stringId != 0 ? activity.getString(stringId) : label != null ? label.toString() : "";
            }
        });

        return name[0];
    }

    /**
     * @return Returns the view of the dialog that is currently above screen views hierarchy.
     */
    @Override
    public View getDialogView() {
        try {
            final View[] resultView = {null};
            // Looks up the root of a dialog window; when no dialog is showing, Espresso throws and
            // null is returned.
            Espresso.onView(isRoot()).inRoot(RootMatchers.isDialog()).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Get device screen size";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    resultView[0] = view;
                }
            });
            return resultView[0];
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public View getPopupView() {
        try {
            final View[] resultView = {null};
            // Same as the dialog lookup but for a platform popup window root, with null when none
            // is showing.
            Espresso.onView(isRoot()).inRoot(RootMatchers.isPlatformPopup()).perform(new ViewAction() {
                @Override
                public Matcher<View> getConstraints() {
                    return isDisplayed();
                }

                @Override
                public String getDescription() {
                    return "Get popup view";
                }

                @Override
                public void perform(UiController uiController, View view) {
                    resultView[0] = view;
                }
            });
            return resultView[0];
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean isSupportMapFragment, long timeout) {
        // Map capture is passed on to GoogleMapsHelper together with this provider's logger.
        return GoogleMapsHelper.getGoogleMapFragmentScreenshot(activity, fragmentId, isSupportMapFragment, timeout, mLogger);
    }

    @Override
    public Bitmap getGoogleMapViewScreenshot(Activity activity, int mapViewId, long timeout) {
        return GoogleMapsHelper.getGoogleMapViewScreenshot(activity, mapViewId, timeout, mLogger);
    }

    @Override
    protected void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap originalScreenshot) {
        try {
            // Probes for the Maps library by class name; when it is absent the screenshot is left
            // as it is and a hint is logged.
            Class.forName("com.google.android.gms.maps.GoogleMap");
            GoogleMapsHelper.checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, originalScreenshot, this, mLogger);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            log("If you want to see Google Maps in your screenshots please" +
                    " add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    /**
     * Estimates total content height by scrolling through the list one viewport at a time and
     * recording the height of every adapter position that is attached at each pass. The list is
     * reset to the top both before and after.
     */
    private int getRecyclerViewFullScrollableHeight(Activity activity, final RecyclerView recyclerView) throws InterruptedException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
        Set<SizeItem> itemSet = new HashSet<>();
        int scrollStep = 0;
        int itemsCount = 0;
        if (recyclerView.getAdapter() != null) {
            itemsCount = recyclerView.getAdapter().getItemCount();
        }
        int numColumns = 1;
        // Grid and staggered grid managers give the column count; linear layouts count as one
        // column.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            numColumns = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            numColumns = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        }
        int allItemsHeight = 0;
        // Number of page scrolls, assuming each page shows about as many items as are attached
        // now (at least one). For 45 items with 10 children attached this gives 5, and the loop
        // below makes 6 passes.
        int scrollAmount = (int) Math.ceil((double) itemsCount / Math.max(1, recyclerView.getChildCount()));
        // The <= gives one pass more than scrollAmount. Every pass polls all adapter positions
        // with a 20 ms sleep each, so 45 items over 6 passes waits about 5.4 seconds.
        while (scrollStep <= scrollAmount) {
            for (int i = 0; i < itemsCount; i++) {
                Thread.sleep(20);
                // findViewByPosition returns null for positions not laid out at this scroll
                // offset, and those positions are skipped on this pass.
                if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager().findViewByPosition(i) != null) {
                    itemSet.add(new SizeItem(i, recyclerView.getLayoutManager().findViewByPosition(i).getHeight()));
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each pass moves the list by its own visible height, which brings the next
                    // page of items into layout.
                    recyclerView.scrollBy(0, recyclerView.getHeight());
                }
            });
            scrollStep++;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
        if (numColumns != 1) {
            // Pads the recorded items up to a whole number of rows by copying the height of the
            // entry at the last position. For example, with 3 columns and 7 entries, positions 7
            // and 8 are added with that height, giving 9.
            while (itemSet.size() % numColumns != 0) {
                SizeItem item = null;
                for (SizeItem tmp : itemSet) {
                    if (tmp.getPosition() == itemSet.size() - 1) {
                        item = tmp;
                        break;
                    }
                }
                itemSet.add(new SizeItem(itemSet.size(), item.getHeight()));
            }
        }
        for (SizeItem item : itemSet) {
            if (numColumns != 1) {
                // In a grid only the first column of each row is added, so each row's height
                // counts once: with 3 columns, positions 0, 3 and 6 are summed.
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
     * Only an AppBarLayout.ScrollingViewBehavior is read. The private field tempRect1 is taken by
     * reflection from the behavior's superclass, and the top of that Rect becomes the offset. Any
     * failure prints the stack trace and leaves 0.
     */
    private int getBehaviorHeight(CoordinatorLayout.LayoutParams layoutParams, Activity activity) {
        int behaviorHeight = 0;
        if (layoutParams.getBehavior() != null && layoutParams.getBehavior() instanceof AppBarLayout.ScrollingViewBehavior) {
            Field field;
            try {
                field = layoutParams.getBehavior().getClass().getSuperclass().getDeclaredField("tempRect1");
                field.setAccessible(true);
                Rect rect = (Rect) field.get(layoutParams.getBehavior());
                behaviorHeight = rect.top;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return behaviorHeight;
    }

    /**
     * Climbs parents until the one directly under a CoordinatorLayout, then reads that child's
     * layout params. A parent that is not a ViewGroup fails the cast, and getBehaviorOffset turns
     * that into 0.
     */
    private int tryGetBehaviorHeightFromParentView(ViewGroup view, Activity activity) {
        if (view.getParent() instanceof CoordinatorLayout) {
            return getBehaviorHeight((CoordinatorLayout.LayoutParams) view.getLayoutParams(), activity);
        }
        return tryGetBehaviorHeightFromParentView((ViewGroup) view.getParent(), activity);
    }

    /**
     * Returns the nearest CoordinatorLayout ancestor, walking up one parent at a time.
     */
    private CoordinatorLayout getCoordinatorLayout(ViewGroup view) {
        if (view.getParent() instanceof CoordinatorLayout) {
            return (CoordinatorLayout) view.getParent();
        }
        return getCoordinatorLayout((ViewGroup) view.getParent());
    }

}
