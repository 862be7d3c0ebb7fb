/*
 * Supplies the AndroidX and Espresso based screen helpers a visual capture needs. It finds the
 * scrollable container of the visible screen, measures its full content height, scrolls it step by
 * step and back to the top, and reads the size, name and views of the current activity. Most
 * queries run a ViewAction on the root view through Espresso and write the answer into a final
 * one-element array from inside perform, then read it back once perform returns. findView(Matcher)
 * combines these: it finds and measures the scrollable view, then alternates searching and
 * scrolling, and shifts the found y position by the distance scrolled. RecyclerView, ViewPager2
 * and Google Maps are referenced inside try blocks that swallow NoClassDefFoundError or
 * ClassNotFoundException, so apps without those libraries still run.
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
import android.widget.GridView;
import android.widget.ImageView;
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
import androidx.test.espresso.Espresso;
import androidx.test.espresso.NoMatchingViewException;
import androidx.test.espresso.PerformException;
import androidx.test.espresso.UiController;
import androidx.test.espresso.ViewAction;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.matcher.RootMatchers;
import androidx.viewpager2.widget.ViewPager2;

import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.components.BaseComponentsProvider;
import com.applitools.eyes.android.components.ComponentsUtils;
import com.applitools.eyes.android.components.SizeItem;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.components.ViewsUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hamcrest.Matcher;

import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.isRoot;

/**
 * Keeps no state of its own; every method works from the activity and views passed in or from what
 * Espresso reports at the time of the call.
 */
public class AndroidXComponentsProvider extends BaseComponentsProvider {

    /**
     * Searches for a scrollable layout on the application screen
     */
    public View findScrollableView(final Activity activity) {
        // Fragments take priority: the first fragment whose view is at least partly visible on
        // screen decides the search, and the activity layout is used only when no such fragment
        // exists.
        View result = null;
        boolean isSearchFinished = false;
        if (activity instanceof FragmentActivity &&
                !((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty()) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                View fragmentView = fragment.getView();
                // getGlobalVisibleRect returns false for a view with no visible area; the new Rect
                // only receives the bounds, which are not used.
                if (fragmentView != null && fragmentView.getGlobalVisibleRect(new Rect())) {
                    result = findScrollableView((ViewGroup) fragmentView);
                    // Marks the search as done, so a visible fragment without a scrollable view
                    // yields null instead of falling back to the activity content.
                    isSearchFinished = true;
                    break;
                }
            }
        }
        if (result == null && !isSearchFinished) {
            // Falls back to the first child of the android.R.id.content frame, the root of the
            // layout set with setContentView; an empty frame passes null, which makes the helper
            // throw.
            result = findScrollableView((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }
        return result;
    }

    /**
     * Searches for a scrollable layout on the ViewGroup
     *
     * @return the scrollable view or null to cancel the scrollable frames flow
     * @throws RuntimeException when root view group is null
     */
    private View findScrollableView(ViewGroup viewGroup) {
        // A missing layout throws, while null is kept to mean that nothing scrollable exists,
        // which callers use to skip scrolling.
        if (viewGroup == null) { throw new RuntimeException("The main layout is not presented on the screen"); }
        List<Class<?>> checkedTypes = new ArrayList<>();
        checkedTypes.add(ScrollView.class);
        checkedTypes.add(NestedScrollView.class);
        checkedTypes.add(ListView.class);
        checkedTypes.add(GridView.class);

        // Dynamically loading for supporting projects without AndroidX RecyclerView dependency
        try {
            // Touching RecyclerView.class resolves the class; when the library is absent this
            // throws NoClassDefFoundError, which is swallowed so the type is simply left out of
            // the search.
            checkedTypes.add(RecyclerView.class);
        } catch (NoClassDefFoundError ignored) { }

        // Dynamically loading for supporting projects without AndroidX ViewPager 2 dependency
        try {
            checkedTypes.add(ViewPager2.class);
        } catch (NoClassDefFoundError ignored) { }

        // When ComponentsUtils.checkViewForType accepts the root itself, the root is returned;
        // otherwise ViewsUtils.find searches inside it for one of the listed types.
        boolean rootIsScrollable = ComponentsUtils.checkViewForType(viewGroup, checkedTypes);

        return rootIsScrollable ? viewGroup : ViewsUtils.find(viewGroup, checkedTypes);
    }

    /**
     * Gets the full height of the inner content/items in the scrollable layout
     */
    public int getFullScrollableHeight(Activity activity, View scrollableView) throws InterruptedException {
        // The height comes from the content and not the viewport. ScrollView and NestedScrollView
        // report their child's height, while lists, grids and RecyclerView are summed by helpers.
        // Each of these branches rewinds to the top after measuring, so later step scrolling
        // starts from zero.
        int resultHeight = 0;
        if (scrollableView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) scrollableView;
            // A ScrollView holds at most one direct child, so child 0 is the whole content; an
            // empty ScrollView makes getChildAt return null and this line throw.
            resultHeight = scrollView.getChildAt(0).getHeight();
            scrollToTop(activity, scrollableView);
            return resultHeight;
        }
        if (scrollableView instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) scrollableView;
            resultHeight = scrollView.getChildAt(0).getHeight();
            scrollToTop(activity, scrollableView);
            return resultHeight;
        }
        if (scrollableView instanceof ListView) {
            ListView listView = (ListView) scrollableView;
            resultHeight = getListViewFullScrollableHeight(activity, listView);
            scrollToTop(activity, scrollableView);
            return resultHeight;
        }
        if (scrollableView instanceof GridView) {
            GridView gridView = (GridView) scrollableView;
            resultHeight = getGridViewFullScrollableHeight(activity, gridView);
            scrollToTop(activity, scrollableView);
            return resultHeight;
        }
        try {
            // A pager reports only its own visible height and is not rewound, so callers take at
            // most one scroll step for it.
            if (scrollableView instanceof ViewPager2) {
                return scrollableView.getHeight();
            }
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            if (scrollableView instanceof RecyclerView) {
                final RecyclerView recyclerView = (RecyclerView) scrollableView;
                resultHeight = getRecyclerViewFullScrollableHeight(activity, recyclerView);
                scrollToTop(activity, scrollableView);
            }
        } catch (NoClassDefFoundError ignored) {
        }
        // Stays 0 for any other view type, which findView(Matcher) turns into a single search with
        // no scrolling.
        return resultHeight;
    }

    /**
     * Returns the height of the coordinator layout behavior
     */
    public int getBehaviorOffset(Activity activity, View scrollableView) {
        // Reads the top offset applied by an AppBarLayout scrolling behavior. When the view's own
        // params are not CoordinatorLayout params, it climbs the parents. Any exception, such as a
        // failed cast or running past the root, yields 0.
        int topOffset = 0;
        try {
            if (scrollableView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                topOffset = getBehaviorHeight((CoordinatorLayout.LayoutParams) scrollableView.getLayoutParams(), activity);
            } else {
                topOffset = tryGetBehaviorHeightFromParentView((ViewGroup) scrollableView, activity);
            }
        } catch (Exception ignored) {
        }
        return topOffset;
    }

    /**
     * Scrolls the coordinator layout by the given offset
     *
     * @param activity       the application activity on which the previous scrolling occurred
     * @param scrollableView the scrollable container with which the frames scrolling occurred
     * @param offSet         the number for scrolling
     */
    public void scrollBehavior(final Activity activity, final View scrollableView, final int offSet) {
        // Views may only be changed on the UI thread, so the scroll is posted there and this
        // method returns before it happens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Scrolls the nearest CoordinatorLayout ancestor vertically by offSet pixels, not
                // the scrollable view itself.
                CoordinatorLayout coordinatorLayout = getCoordinatorLayout((ViewGroup) scrollableView);
                coordinatorLayout.scrollBy(0, offSet);
            }
        });
    }

    /**
     * Scroll to the top of the scrollable layout
     */
    public void scrollToTop(final Activity activity, final View scrollableView) {
        // ViewPager2 is left where it is, matching getFullScrollableHeight, which measures only
        // its visible page.
        try {
            if (scrollableView instanceof ViewPager2) {
                return;
            }
        } catch (NoClassDefFoundError ignored) {
        }
        // RecyclerView jumps straight to item 0, AbsListView subclasses such as ListView and
        // GridView smoothly scroll to position 0, and any other view is reset with scrollTo(0, 0);
        // each change is posted to the UI thread and not awaited.
        try {
            if (scrollableView instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView recyclerView = (RecyclerView) scrollableView;
                        recyclerView.scrollToPosition(0);
                    }
                });
                return;
            }
        } catch (NoClassDefFoundError ignored) { }
        if (scrollableView instanceof AbsListView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AbsListView absListView = (AbsListView) scrollableView;
                    absListView.smoothScrollToPosition(0);
                }
            });
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollableView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Scrolls the scrollable layout on the iterated size
     *
     * @param activity         the application activity on which the previous scrolling occurred
     * @param scrollableView   the scrollable container with which the frames scrolling occurred
     * @param offset           the size of one scroll step
     * @param i                the iteration index determining the size of the shift
     */
    public void scroll(final Activity activity, final View scrollableView, final int offset, final int i) {
        // The parameter offset is the scroll step. RecyclerView and lists move relative
        // to where they are, so each call adds one step.
        try {
            // RecyclerView scrollBy moves relative to the current position, so the index i is not
            // needed here.
            if (scrollableView instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView recyclerView = (RecyclerView) scrollableView;
                        recyclerView.scrollBy(0, offset);
                    }
                });
                return;
            }
        } catch (NoClassDefFoundError ignored) { }
        // Lists and grids also move relative to where they are, by one step per call.
        if (scrollableView instanceof ListView || scrollableView instanceof GridView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // AbsListView.scrollListBy exists from API 19 (KITKAT); on older releases the
                    // list is not moved at all.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AbsListView absListView = (AbsListView) scrollableView;
                        absListView.scrollListBy(offset);
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Other views scroll to an absolute y of offset * (i + 1), whatever their
                    // current position. For example, offset 800 and i 2 give y 2400. The
                    // horizontal scroll is kept.
                    scrollableView.scrollTo(scrollableView.getScrollX(), offset * (i + 1));
                }
            });
        }
    }

    //returns app bar height
    @Override
    public int getApplicationBarHeight(final Activity activity) {
        // Returns the themed actionBarSize in pixels only when an action bar exists and is
        // showing, otherwise 0. An AppCompatActivity is checked through its support action bar,
        // any other activity through the framework one.
        int result = 0;

        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            if (compatActivity.getSupportActionBar() != null && compatActivity.getSupportActionBar().isShowing()) {

                TypedValue tv = new TypedValue();
                if (compatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    // complexToDimensionPixelSize converts the packed dimension with the display
                    // density; for example, a 56dp value at density 3.0 gives 168 pixels.
                    result = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        } else {
            if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {

                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    result = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        }
        return result;
    }

    /**
     * Gets the height and width of the current screen
     */
    public RectangleSize getViewportSize() {
        // Holds width and height, because the anonymous ViewAction can only write to captured
        // final locals. Espresso runs perform on the main thread and ViewInteraction.perform
        // returns after it finishes, so the array is filled when read.
        final int[] result = new int[2];
        Espresso.onView(isRoot()).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // Espresso refuses the action with a PerformException when the root view is not
                // displayed.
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
                // The status bar is subtracted from the height; for example, a 2280 pixel display
                // with an 84 pixel status bar gives 2196.
                result[1] = metrics.heightPixels - getStatusBarHeight(activity);
            }
        });
        return new RectangleSize(result[0], result[1]);
    }

    /**
     * Gets the current activity of the application
     */
    public Activity getCurrentActivity() {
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
                // May store null; unlike the other queries here, no IllegalStateException is
                // thrown when no activity is found.
                result[0] = getActivityFromViewContext(view);
            }
        });
        return result[0];
    }

    /**
     * Find a view by R.id value
     *
     * @param viewId R.id value of the searched ID
     */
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
                    // The catch below covers only the Espresso lookup of the root; an id that
                    // matches no view leaves null here and null is returned.
                    findView[0] = activity.findViewById(viewId);
                    // For a ScrollView or NestedScrollView, its single content child is returned
                    // instead of the container, so callers get the view holding the whole content.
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

    /**
     * Find a view by Matcher
     */
    public ViewAndLocation findView(Matcher matcher) {
        View elementFromData = null;
        int[] locationAndSize = null;
        ViewAndLocation viewAndLocation = null;
        // When the screen has a scrollable view with positive height, the search alternates
        // lookups and scroll steps until one full pass through the content is done; otherwise a
        // single lookup is made.
        Activity currentApp = getCurrentActivity();
        View scrollView = findScrollableView(currentApp);
        if (scrollView != null && scrollView.getHeight() > 0) {
            try {
                // Measuring also rewinds most scrollable types to the top, so step i starts from a
                // known position.
                int fullScrollViewHeight = getFullScrollableHeight(currentApp, scrollView);
                //Get scroll step, reduced to the padding values.
                final int scrollStep = scrollView.getHeight() - scrollView.getPaddingBottom() - scrollView.getPaddingTop();
                //count steps for full scroll
                final int scrollStepsNumber = fullScrollViewHeight / scrollStep;
                // Makes scrollStepsNumber + 1 attempts, the last covering the leftover part. For
                // example, content 3500 and step 1000 give 3 steps, so attempts run for i from 0
                // to 3.
                for (int i = 0; i <= scrollStepsNumber; i++) {
                    try {
                        elementFromData = findViewInternal(matcher);
                    } catch (PerformException | NoMatchingViewException e) {
                        mLogger.verbose("Target element was not found. Trying to scroll and search again...");
                        // A miss scrolls one step, so a hit at attempt i follows exactly i
                        // scrolls.
                        scroll(currentApp, scrollView, scrollStep, i);
                    }
                    if (elementFromData != null) {
                        mLogger.verbose("Target element was found.");
                        // locationAndSize[1] holds the on-screen y; the branches below turn it
                        // into a y within the full content by adding how far the content has
                        // moved.
                        locationAndSize = getViewPositionAndSize(elementFromData);
                        ///Corrects the position depending the on step scroll.
                        if (scrollStepsNumber == 1) {
                            //Single scroll
                            if (i != 0) {
                                // With one step, the content can only move by its height minus one
                                // step before it reaches the end. For example, content 1500 and
                                // step 1000 move it 500, so a view seen at y 200 lies at 700.
                                locationAndSize[1] = locationAndSize[1] + fullScrollViewHeight - scrollStep;
                            }
                        } else {
                            // On the last attempt, the final scroll stops at the end of the
                            // content, so the overshoot is removed. For example, full 3500, step
                            // 1000 and i 3 give 3000 - (1000 - 500) = 2500, which equals full
                            // minus one step.
                            if (scrollStepsNumber > 0 && i == scrollStepsNumber) {
                                //Corrects the offset for the last scroll
                                locationAndSize[1] = locationAndSize[1] + (scrollStep * i) - (scrollStep - (fullScrollViewHeight - (scrollStep * i)));
                            } else {
                                // Earlier attempts were reached by whole steps, so the shift is
                                // step * i; at i = 0 nothing is added.
                                locationAndSize[1] = locationAndSize[1] + (scrollStep * i);
                            }
                        }
                        viewAndLocation = new ViewAndLocation(elementFromData, locationAndSize);
                        // Stops at the first match; when no attempt finds the view,
                        // viewAndLocation stays null.
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted measurement is printed and the method returns null, because no
                // search has run yet.
                e.printStackTrace();
            }
        } else {
            // Here a miss is not caught, so the Espresso exception reaches the caller instead of a
            // null result.
            elementFromData = findViewInternal(matcher);
            if (elementFromData != null) {
                locationAndSize = getViewPositionAndSize(elementFromData);
                viewAndLocation = new ViewAndLocation(elementFromData, locationAndSize);
            }
        }
        return viewAndLocation;
    }

    /**
     * Runs a ViewAction on the view the matcher selects and hands that view back. Espresso throws
     * NoMatchingViewException when nothing matches and PerformException when the match is not
     * displayed, and findView(Matcher) treats both as a miss. The matched view is also made
     * non-focusable.
     */
    private View findViewInternal(Matcher matcher) {
        final View[] findView = {null};
        Espresso.onView(matcher).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                return isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Find view by Matcher";
            }

            @Override
            public void perform(UiController uiController, View view) {
                view.setFocusable(false);
                findView[0] = view;
            }
        });
        return findView[0];
    }

    /**
     * Gets resumed activity name
     */
    public String getCurrentScreenName() {
        // Returns the simple class name of the activity that owns the root view; for example, a
        // class com.example.MainActivity gives MainActivity.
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
                name[0] = activity.getClass().getSimpleName();
            }
        });
        return name[0];
    }

    /**
     * Gets application name
     */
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
                // Reads the name through the two-argument getAppName overload, called on the main
                // thread inside perform.
                name[0] = getAppName(activity, activity.getApplicationInfo());
            }
        });
        return name[0];
    }

    /**
     * Gets Android modal dialog view
     */
    public View getDialogView() {
        // Looks for the root view of a dialog window. The Espresso call runs on one background
        // thread, so this caller can give up after 3 seconds instead of blocking on it. Null means
        // no dialog was found in time or an exception occurred.
        try {
            final View[] resultView = {null};
            final long timeStart = System.currentTimeMillis();
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    ViewInteraction viewInteraction = Espresso.onView(isRoot()).inRoot(RootMatchers.isDialog());
                    viewInteraction.perform(new ViewAction() {
                        @Override
                        public Matcher<View> getConstraints() {
                            return isDisplayed();
                        }

                        @Override
                        public String getDescription() {
                            return "Get dialog view";
                        }

                        @Override
                        public void perform(UiController uiController, View view) {
                            resultView[0] = view;
                        }
                    });
                }
            });

            // Spins without sleeping until the background action writes the view or 3000 ms have
            // passed since timeStart.
            while (System.currentTimeMillis() - timeStart < 3000 && resultView[0] == null) {}
            if (!executorService.isShutdown()) {
                // shutdownNow interrupts the worker thread in case its Espresso call is still
                // waiting.
                executorService.shutdownNow();
            }
            Thread.sleep(500);
            return resultView[0];
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Gets Android modal popup view
     */
    public View getPopupView() {
        // Uses the same timed background lookup as getDialogView, but matches platform popup
        // windows through RootMatchers.isPlatformPopup, such as spinner or autocomplete dropdowns.
        try {
            final View[] resultView = {null};
            final long timeStart = System.currentTimeMillis();
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    ViewInteraction viewInteraction = Espresso.onView(isRoot()).inRoot(RootMatchers.isPlatformPopup());
                    viewInteraction.perform(new ViewAction() {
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
                }
            });

            while (System.currentTimeMillis() - timeStart < 3000 && resultView[0] == null) {}
            if (!executorService.isShutdown()) {
                executorService.shutdownNow();
            }
            Thread.sleep(500);
            return resultView[0];
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the bitmap of the GoogleMap fragment at the given point in time
     * @param fragmentId - R.id of the GoogleMap fragment
     */
    @Override
    public Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean isSupportFragment, long timeout) {
        // Delegates to GoogleMapsHelper and passes this provider's logger along.
        return GoogleMapsHelper.getGoogleMapFragmentScreenshot(activity, fragmentId, isSupportFragment, timeout, mLogger);
    }

    /**
     * Returns the bitmap of MapView at the given point in time
     * @param mapViewId - R.id of the GoogleMap view
     */
    @Override
    public Bitmap getGoogleMapViewScreenshot(Activity activity, int mapViewId, long timeout) {
        // Delegates to GoogleMapsHelper and passes this provider's logger along.
        return GoogleMapsHelper.getGoogleMapViewScreenshot(activity, mapViewId, timeout, mLogger);
    }

    @Override
    protected void checkActivityForGoogleMaps(Activity activity, boolean isStatusBarIncluded, boolean isActionBarIncluded, Bitmap originalScreenshot) {
        // Probes for the Maps SDK first, so GoogleMapsHelper is only called when the Maps classes
        // can be loaded; otherwise only a hint is logged.
        try {
            Class.forName("com.google.android.gms.maps.GoogleMap"); //To avoid exception for using GoogleMapsHelper without google maps dependency
            GoogleMapsHelper.checkActivityForGoogleMaps(activity, isStatusBarIncluded, isActionBarIncluded, originalScreenshot, this, mLogger);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            log("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    /**
     * Gets the height of the {@link RecyclerView} for all items
     * (requires from all items to be attached to the window frame)
     */
    private int getRecyclerViewFullScrollableHeight(final Activity activity, final RecyclerView recyclerView) throws InterruptedException {

        // The rewind is posted to the UI thread and not awaited, while the measuring below runs on
        // the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
        // Holds one SizeItem per adapter position measured so far. list.size() also serves as the
        // next position to measure, because each pass records positions in order and stops at the
        // first one that is not attached.
        Set<SizeItem> list = new HashSet<>();
        int itemCount = 0;
        if (recyclerView.getAdapter() != null) {
            itemCount = recyclerView.getAdapter().getItemCount();
        }
        mLogger.verbose("Items count: " + itemCount);
        //fast returns for trivial cases
        if (itemCount == 0) {
            return 0;
        }
        // columnCount is the span count, which is the number of items side by side in a grid. It is 1
        // for linear layouts.
        int columnCount = 1;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            columnCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            columnCount = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        }

        int itemHeight = 0;
        long startTime = System.currentTimeMillis();

        // Each pass records the consecutive attached positions, then scrolls down one viewport
        // height to attach more. This repeats until every item is recorded or 20 s have passed
        // since startTime.
        while (list.size() != itemCount) {
            for (int i = list.size(); i < itemCount; i++) {
                // Pauses 20 ms before each position is checked; for example, 100 items add at
                // least 2 seconds.
                Thread.sleep(20);
                // findViewByPosition returns null for a position that is not currently laid out,
                // which ends this pass.
                if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager().findViewByPosition(i) != null) {
                    View childView = recyclerView.getLayoutManager().findViewByPosition(i);
                    // Only ViewGroup items are searched for ImageViews; any other item is measured
                    // at once.
                    if (childView instanceof ViewGroup) {
                        List<Class<?>> checkedTypes = new ArrayList<>();
                        checkedTypes.add(ImageView.class);
                        List<ImageView> imageViews = ViewsUtils.findAll((ViewGroup) childView, checkedTypes);
                        if (!imageViews.isEmpty()) {
                            for (ImageView imageView : imageViews) {
                                // Spins until each shown image has been laid out with a positive
                                // height or 20 s have passed, so the row height includes the loaded image.
                                while (imageView.isShown() && imageView.getHeight() <= 0 && (System.currentTimeMillis() - startTime) <= 20000) { }
                            }
                        }
                    }
                    // Records the height as it is now; the 20 s budget is shared with the outer
                    // loop, so after it runs out images are no longer waited for.
                    list.add(new SizeItem(i, childView.getHeight()));
                } else {
                    break;
                }
            }
            // Moves the list on by its own height, so the next pass finds later positions attached
            // and resumes at list.size().
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollBy(0, recyclerView.getHeight());
                }
            });
            //time out after 20 seconds
            if ((System.currentTimeMillis() - startTime) > 20000) {
                break;
            }
        }

        // Rewinds to the top again, so the capture that follows starts from item 0.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });

        //fix the size of  non-full rows
        if (columnCount != 1) {
            // Pads a partial last row with copies of the last recorded height. For example, 7
            // items in 3 columns get positions 7 and 8 added, making 9.
            while (list.size() % columnCount != 0) {
                SizeItem targetItem = null;
                for (SizeItem sizeItem : list) {
                    if (sizeItem.getPosition() == list.size() - 1) {
                        targetItem = sizeItem;
                        break;
                    }
                }
                list.add(new SizeItem(list.size(), targetItem.getHeight()));
            }
        }

        // Sums one height per row. In a grid, only positions that are multiples of columnCount are
        // added; for example, 3 columns with heights 200, 250 and 200 at positions 0, 3 and 6 give
        // 650. In a list every item is added.
        for (SizeItem item : list) {
            //in a grid only the first item of each row is counted
            if (columnCount != 1) {
                if (item.getPosition() % columnCount == 0) {
                    itemHeight += item.getHeight();
                }
            } else {
                itemHeight += item.getHeight();
            }
        }
        return itemHeight;
    }

    /**
     * Returns the height of the coordinator layout behavior
     */
    private int getBehaviorHeight(CoordinatorLayout.LayoutParams params, Activity activity) {
        // Only an AppBarLayout.ScrollingViewBehavior is read. A field named tempRect1, declared on
        // the superclass of the behavior's class, is read by reflection and its top is the offset.
        // If the field cannot be read, the trace is printed and 0 is returned.
        int topOffset = 0;
        if (params.getBehavior() != null && params.getBehavior() instanceof AppBarLayout.ScrollingViewBehavior) {
            try {
                Field tempRect1Field = params.getBehavior().getClass().getSuperclass().getDeclaredField("tempRect1");
                tempRect1Field.setAccessible(true);
                Rect tempRect1 = (Rect) tempRect1Field.get(params.getBehavior());
                topOffset = tempRect1.top;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return topOffset;
    }

    /**
     * Returns the height of the coordinator layout behavior from parent views
     */
    private int tryGetBehaviorHeightFromParentView(ViewGroup scrollableView, Activity activity) {
        // Climbs until the current view's parent is a CoordinatorLayout, then reads the behavior
        // from that view's own layout params. With no such ancestor the climb ends in an
        // exception, which getBehaviorOffset catches.
        if (scrollableView.getParent() instanceof CoordinatorLayout) {
            return getBehaviorHeight((CoordinatorLayout.LayoutParams) scrollableView.getLayoutParams(), activity);
        } else {
            return tryGetBehaviorHeightFromParentView((ViewGroup) scrollableView.getParent(), activity);
        }
    }

    /**
     * Gets the coordinator layout frame by nested searching
     *
     * @param scrollableView - it`s may be scrollable layout
     */
    private CoordinatorLayout getCoordinatorLayout(ViewGroup scrollableView) {
        // Returns the nearest ancestor that is a CoordinatorLayout, starting from the direct
        // parent, so the given view itself is never returned.
        if (scrollableView.getParent() instanceof CoordinatorLayout) {
            return (CoordinatorLayout) scrollableView.getParent();
        } else {
            return getCoordinatorLayout((ViewGroup) scrollableView.getParent());
        }
    }
}
