/*
 * Locates the current resumed activity, finds the scrollable container in its visible fragment or
 * content frame, measures that container's full content height, scrolls it step by step, and finds
 * views through Espresso matchers, for use by the screenshot code in BaseComponentsProvider.
 * findView(Matcher) ties these together: it measures with getFullScrollableHeight, then alternates
 * Espresso lookups with scroll calls a page at a time, maps the found view's position onto the
 * full layout and finally calls scrollToTop. Measuring and scrolling share the lazy-load step and
 * delay, which mPageSize and mDelay override when set. View changes are posted to the UI thread
 * while the calling test thread waits through sleeps, locks or main-thread syncs.
 */
package com.applitools.eyes.android.components.androidx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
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
import androidx.test.espresso.matcher.ViewMatchers;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.test.runner.screenshot.Screenshot;
import androidx.test.uiautomator.UiDevice;
import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObjectNotFoundException;
import androidx.test.uiautomator.UiSelector;
import androidx.viewpager2.widget.ViewPager2;

import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.components.BaseComponentsProvider;
import com.applitools.eyes.android.components.ComponentsUtils;
import com.applitools.eyes.android.components.SizeItem;
import com.applitools.eyes.android.components.ViewAndLocation;
import com.applitools.eyes.android.components.ViewsUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.hamcrest.Matcher;

/**
 * Subclass of BaseComponentsProvider for AndroidX apps; it also overrides the base hooks for
 * action bar height, extra-element handling, viewport screenshots and the content-under-bars
 * check.
 */
public class AndroidXComponentsProvider extends BaseComponentsProvider {

    /**
     * Used only by the Log call in getViewportSize; its value is the simple name of the base
     * class.
     */
    private static final String TAG = BaseComponentsProvider.class.getSimpleName();

    /**
     * Scroll step in pixels and delay between scrolls in ms for scrolling and measuring when no
     * lazy-load options are passed. They replace the configured step and delay once mPageSize is
     * above 0; until then the configured options apply.
     */
    public int mPageSize;
    public int mDelay;

    public AndroidXComponentsProvider() {
        this(null);
    }

    public AndroidXComponentsProvider(Logger logger) {
        super(logger);
    }

    /**
     * Fragments are checked from the last added to the first, and the first one whose root view is
     * at least partly visible on screen is searched. Only when no fragment view is visible does
     * the search fall back to the root layout inside android.R.id.content. For example, with
     * fragments [A, B] where B is off-screen, only A's tree is searched. Returns null when the
     * chosen tree holds no scrollable type.
     */
    public View findScrollableView(final Activity activity) {
        View scrollableView = null;
        boolean isFrameLayoutFound = false;
        if (activity instanceof FragmentActivity && !((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty()) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                View fragmentView = fragments.get(i).getView();
                if (fragmentView != null && fragmentView.getGlobalVisibleRect(new Rect())) {
                    // The fragment root must be a ViewGroup, or this cast throws
                    // ClassCastException.
                    scrollableView = findScrollableView((ViewGroup) fragmentView);
                    isFrameLayoutFound = true;
                    break;
                }
            }
        }
        // isFrameLayoutFound separates two cases: no visible fragment, which falls back to the
        // content frame, and a visible fragment with no scrollable view, which returns null
        // without looking elsewhere.
        if (scrollableView == null) {
            if (!isFrameLayoutFound) {
                ViewGroup frameLayout = activity.findViewById(android.R.id.content);
                // Child 0 of the content frame is the activity's root layout; if the frame has no
                // children the helper gets null and throws.
                scrollableView = findScrollableView((ViewGroup) frameLayout.getChildAt(0));
            }
        }
        return scrollableView;
    }

    /**
     * Returns the given group itself when it is one of the scrollable types; otherwise returns
     * whatever ViewsUtils.find reports from its descendants. A null group raises RuntimeException.
     */
    private View findScrollableView(ViewGroup frameLayout) {
        if (frameLayout == null) {
            throw new RuntimeException("The main layout is not presented on the screen");
        }
        List typesList = new ArrayList<>();
        typesList.add(ScrollView.class);
        typesList.add(NestedScrollView.class);
        typesList.add(ListView.class);
        typesList.add(GridView.class);
        try {
            // RecyclerView and ViewPager2 come from optional libraries, so a NoClassDefFoundError
            // only drops them from the type list instead of failing the search.
            typesList.add(RecyclerView.class);
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            typesList.add(ViewPager2.class);
        } catch (NoClassDefFoundError ignored) {
        }
        // The root wins over its descendants, so a scrollable root hides any scrollable children
        // it holds.
        boolean isScrollableView = ComponentsUtils.checkViewForType(frameLayout, typesList);
        return isScrollableView ? frameLayout : ViewsUtils.find(frameLayout, typesList);
    }

    public int getFullScrollableHeight(final Activity activity, final View scrollableView) throws InterruptedException {
        return getFullScrollableHeight(activity, scrollableView, null);
    }

    /**
     * Result by view type: ScrollView and NestedScrollView give the height of their single child;
     * ListView and GridView use the base-class helpers; ViewPager2 gives its own height;
     * RecyclerView is measured by scrolling it and summing the scroll events. Any other type gives
     * 0. The view is reset to the top before measuring and after each measured type, so callers
     * always start from the top. A null options argument means the configured options are used.
     */
    public int getFullScrollableHeight(final Activity activity, final View scrollableView, LazyLoadOptions lazyLoadOptions) throws InterruptedException {
        if (lazyLoadOptions == null){
            lazyLoadOptions = getConfiguration().getLazyLoadOptions();
            // With mPageSize 400 and mDelay 100, the options are rebuilt from those two values,
            // and only the configured maximum scroll length is kept.
            if (mPageSize > 0) {
                lazyLoadOptions = new LazyLoadOptions(mDelay, mPageSize, lazyLoadOptions.maxTotalScrollLength);
            }
        }

        // scrollStep is a pixel step, the smaller of the view
        // height and scrollingPartSize. cutOffCondition is never below the view height. For
        // example, a height of 1000, a part size of 300 and a maximum length of 5000 give a step
        // of 300 and a cut-off of 5000. A maximum length of 500 would give a cut-off of 1000.
        int scrollStep =  Math.min(scrollableView.getHeight(), lazyLoadOptions.scrollingPartSize);
        // A negative delay is clamped to 0, so it never reaches sleep or await as a negative time.
        int scrollRequestDelay = Math.max(0, lazyLoadOptions.delayBetweenScrolls);
        int cutOffCondition = Math.max(scrollableView.getHeight(), lazyLoadOptions.maxTotalScrollLength);
        int result = 0;
        // Resets the position so the RecyclerView measurement counts scroll distance from the top.
        scrollToTop(activity, scrollableView);

        if (scrollableView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) scrollableView;
            // A ScrollView holds one direct child, so that child's height is the whole content
            // height and no scrolling is needed.
            result = scrollView.getChildAt(0).getHeight();
            scrollToTop(activity, scrollableView);
            return result;
        }

        if (scrollableView instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) scrollableView;
            result = scrollView.getChildAt(0).getHeight();
            scrollToTop(activity, scrollableView);
            return result;
        }

        if (scrollableView instanceof ListView) {
            result = getListViewFullScrollableHeight(activity, (ListView) scrollableView);
            scrollToTop(activity, scrollableView);
            return result;
        }

        if (scrollableView instanceof GridView) {
            result = getGridViewFullScrollableHeight(activity, (GridView) scrollableView);
            scrollToTop(activity, scrollableView);
            return result;
        }

        // The instanceof check against a class that may be missing is kept inside the try, because
        // resolving an absent class throws NoClassDefFoundError.
        try {
            if (scrollableView instanceof  ViewPager2){
                return scrollableView.getHeight();
            }
        }  catch (NoClassDefFoundError ignored){
        }

        try {
            if (scrollableView instanceof RecyclerView) {
                final RecyclerView recyclerView = (RecyclerView) scrollableView;
                // The RecyclerView's height, the step and the delay feed the scroll-event
                // measurement, and the cut-off caps the result.
                result = getRecyclerViewFullScrollableHeight(activity, recyclerView, scrollRequestDelay, scrollStep, cutOffCondition);
                // Reverse layouts are measured by scrolling toward lower positions, so they are
                // left where the measurement ended instead of being jumped to position 0.
                recyclerView.post(() -> {
                    if (!isReversed(scrollableView)) {
                        recyclerView.scrollToPosition(0);
                    }
                });
                // Gives the posted reset time to settle: one viewport's worth of steps times the
                // delay. For a height of 1000, a step of 300 and a delay of 100, this is 1000 /
                // 300 = 3 in long division, so 300 ms.
                SystemClock.sleep(((long) scrollableView.getHeight() / scrollStep) * scrollRequestDelay);
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return result;
    }

    /**
     * A view whose layout params belong to a CoordinatorLayout is measured directly; otherwise
     * ancestors are walked up to the one whose parent is a CoordinatorLayout. Any exception, such
     * as reaching the top of the hierarchy or a parent that is not a ViewGroup, leaves the offset
     * at 0.
     */
    public int getBehaviorOffset(final Activity activity, final View scrollableView) {
        int offset = 0;
        try {
            if (scrollableView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                offset = getBehaviorHeight(scrollableView);
            } else {
                // The scrollable view is cast to ViewGroup here; a failed cast is caught below and
                // also gives 0.
                offset = tryGetBehaviorHeightFromParentView((ViewGroup) scrollableView);
            }
        } catch (Exception e) {
        }
        return offset;
    }

    /**
     * Returns at once without waiting for the scroll to happen.
     */
    public void scrollBehavior(final Activity activity, final View scrollableView, final int offset) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The coordinator lookup runs inside the UI-thread runnable, so a view without a
                // CoordinatorLayout ancestor fails there rather than in the caller.
                getCoordinatorLayout((ViewGroup) scrollableView).scrollBy(0, offset);
            }
        });
    }

    /**
     * Every branch posts its work with runOnUiThread and returns without waiting for it.
     * ViewPager2 is left unchanged, and RecyclerView jumps to adapter position 0.
     */
    public void scrollToTop(final Activity activity, final View scrollableView) {
        try {
            if (scrollableView instanceof ViewPager2){
                return;
            }
        } catch (NoClassDefFoundError ignored){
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
        } catch (NoClassDefFoundError ignored) {
        }

        // A NestedScrollView is not an AbsListView, so it also reaches the final else branch and
        // gets a scrollTo(0, 0) after fullScroll.
        if (scrollableView instanceof NestedScrollView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NestedScrollView) scrollableView).fullScroll(NestedScrollView.FOCUS_UP);
                }
            });
        }

        // List views scroll up one view height per pass until position 0 is first visible; below
        // API 19 they jump to the first item instead.
        if (scrollableView instanceof AbsListView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    while (((AbsListView) scrollableView).getFirstVisiblePosition() != 0) {
                        // ScrollListBy was introduced in ListView API 19
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            ((AbsListView) scrollableView).scrollListBy(-scrollableView.getHeight());
                        } else {
                            ((AbsListView) scrollableView).setSelection(0);
                        }
                        long totalTime = System.currentTimeMillis() - startTime;
                        // The 10-second cap ends the loop if the first visible position never
                        // reaches 0.
                        if (totalTime > (1000 * 10)) break;
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollableView.scrollTo(0, 0);
                }
            });
        }
    }

    public void scroll(final Activity activity, final View scrollableView, final int offset, final int step) {
        scroll(activity, scrollableView, offset, step, null);
    }

    /**
     * offset is a pixel distance. RecyclerView scrolls by offset relative to where it is, in
     * chunks of at most one step, waiting for each one. ListView and GridView scroll by offset
     * relative to where they are. Other views scroll to the absolute y of offset * (step + 1),
     * where step is the caller's page index. A null options argument means the configured options
     * are used.
     */
    public void scroll(final Activity activity, final View scrollableView, final int offset, final int step, LazyLoadOptions lazyLoadOptions) {
        if (lazyLoadOptions == null){
            lazyLoadOptions = getConfiguration().getLazyLoadOptions();
            if (mPageSize > 0) {
                lazyLoadOptions = new LazyLoadOptions(mDelay, mPageSize, lazyLoadOptions.maxTotalScrollLength);
            }
        }
        int scrollStep = Math.min(lazyLoadOptions.scrollingPartSize, scrollableView.getHeight());
        int scrollRequestDelay = Math.max(0, lazyLoadOptions.delayBetweenScrolls);
        try {
            if (scrollableView instanceof RecyclerView) {
                // The test thread takes the lock before posting, so the posted runnable blocks on
                // lock() until await releases it. This keeps the signal from firing before the
                // await has started.
                final ReentrantLock lock = new ReentrantLock();
                final Condition scrolledCondition = lock.newCondition();
                int totalScrolls = offset / scrollStep;
                // A one-element array lets the posted lambda read the chunk size set for the
                // current pass.
                final int[] finalScrollableCondition = new int[1];

                for (int i = 0; i <= totalScrolls; i++) {
                    // Full steps first, then the remainder. With offset 1000 and step 300 there
                    // are 3 full chunks and a 100 px chunk. With offset 900 the remainder is 0 and
                    // the loop breaks after three chunks.
                    finalScrollableCondition[0] = i < totalScrolls ? scrollStep : offset % scrollStep;
                    if (finalScrollableCondition[0] == 0) {
                        break;
                    }
                    lock.lock();
                    scrollableView.post(() -> {
                        lock.lock();
                        int scrollByOffset = finalScrollableCondition[0];
                        scrollableView.scrollBy(0, scrollByOffset);
                        scrolledCondition.signal();
                        lock.unlock();
                    });
                    try {
                        // Gives the posted scroll up to 10 seconds; an InterruptedException is
                        // swallowed and the loop moves to the next chunk.
                        if (!scrolledCondition.await(10, TimeUnit.SECONDS)) {
                            // Released first, or the posted scroll would block the UI thread on it.
                            lock.unlock();
                            throw new EyesException("Awaiting for scroll is timed out");
                        }
                    } catch (InterruptedException ignored) {
                    }
                    // Waits the configured delay after each chunk so that lazily loaded content
                    // can appear before the next one.
                    SystemClock.sleep(scrollRequestDelay);
                    lock.unlock();
                }
                // One more delay after the last chunk, so the caller sees content loaded for the
                // final position.
                SystemClock.sleep(scrollRequestDelay);
                return;
            }
        } catch (NoClassDefFoundError ignored) {
        }

        // The step argument is ignored here. Below API 19 nothing is scrolled, because
        // scrollListBy is unavailable.
        if ((scrollableView instanceof ListView) || (scrollableView instanceof GridView)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ScrollListBy was introduced in ListView API 19
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ((AbsListView) scrollableView).scrollListBy(offset);
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Absolute position: with offset 800 and step 2 the view scrolls to y = 2400,
                    // which is page 3. findView passes its loop index, so a miss on page i scrolls
                    // to page i + 1.
                    scrollableView.scrollTo(scrollableView.getScrollX(), offset * (step + 1));
                }
            });
        }
    }

    /**
     * Returns the theme's actionBarSize in pixels only while an action bar is showing: the support
     * bar for AppCompatActivity, the platform bar otherwise. Returns 0 when the bar is hidden or
     * absent, or when the attribute does not resolve.
     */
    @Override
    public int getApplicationBarHeight(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            if (compatActivity.getSupportActionBar() != null && compatActivity.getSupportActionBar().isShowing()) {
                TypedValue tv = new TypedValue();
                if (compatActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        } else {
            if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
                }
            }
        }
        return 0;
    }

    /**
     * Full display width by display height minus the status bar.
     */
    public RectangleSize getViewportSize() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Could not get activity!");
        }
        final DisplayMetrics displayMetrics = ComponentsUtils.getDisplayMetrics(activity);
        int width = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        int statusbarHeight = getStatusBarHeight(activity);
        // For example, a 2400 px tall display with a 63 px status bar gives a viewport height of
        // 2337.
        int height = heightPixels - statusbarHeight;
        Log.i(TAG, String.format("getViewportSize: heightPixels %s, statusbarHeight %s, result %s",
                heightPixels, statusbarHeight, height));
        return new RectangleSize(width, height);
    }

    /**
     * Makes up to 6 attempts 200 ms apart. Each attempt reads the RESUMED activities on the main
     * thread and takes the first one the collection yields. After the sixth miss it logs every
     * lifecycle stage and throws EyesException, so it never returns null. An interrupted sleep is
     * logged and the retries go on.
     */
    public Activity getCurrentActivity() {
        log("getCurrentActivity start");
        int maxAttempts = 6;
        long retryDelay = 200;
        // A one-element array carries the result out of the main-thread lambda; runOnMainSync
        // returns only after the lambda has run, so the read after it sees the value.
        Activity[] currentActivity = new Activity[1];
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                // Get activities in RESUMED stage
                Collection<Activity> resumedActivities = ActivityLifecycleMonitorRegistry.getInstance()
                        .getActivitiesInStage(Stage.RESUMED);
                // Several resumed activities are only logged; the first one is still used.
                if (resumedActivities.size() > 1) {
                    logError(String.format("getCurrentActivity error. Several activities found in RESUMED stage: %s", resumedActivities));
                }
                if (!resumedActivities.isEmpty()) {
                    currentActivity[0] = resumedActivities.iterator().next();
                }
            });
            
            if (currentActivity[0] != null) {
                break;
            }
            
            // If no activity found yet and this is the last attempt we will log all 
            // activities in all stages for debugging and throw an error
            // Otherwise we just continue the loop after sleep
            if (attempt == maxAttempts - 1) {
                logError("getCurrentActivity error. No resumed activity found after retries! Logging all activity stages:");
                
                // The lifecycle monitor may be queried on the main thread only, as above.
                InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                for (Stage stage : Stage.values()) {
                    Collection<Activity> activitiesInStage = ActivityLifecycleMonitorRegistry.getInstance()
                            .getActivitiesInStage(stage);
                    if (activitiesInStage == null || activitiesInStage.isEmpty()) {
                        log(String.format("No activities found in stage: %s", stage));
                    } else {
                        for (Activity activity : activitiesInStage) {
                            log(String.format("Activity %s is in stage: %s", 
                            activity.getClass().getSimpleName(), stage));
                        }
                    }
                }
                });
                
                throw new EyesException("Could not get current activity!");
            }
            
            // Five sleeps of 200 ms give about one second of waiting before the final attempt
            // fails.
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                log("getCurrentActivity interrupted during sleep: " + e.getMessage());
            }
        }
        
        log(String.format("getCurrentActivity end. return %s", currentActivity[0]));
        return currentActivity[0];
    }

    public Context getTargetContext() {
        return InstrumentationRegistry.getInstrumentation().getTargetContext();
    }

    /**
     * A single Espresso lookup by id with no scrolling; the view must be displayed, as
     * findViewInternal requires.
     */
    public View findView(int viewId) {
        return findViewInternal(ViewMatchers.withId(viewId));
    }

    /**
     * Returns the view with its position mapped onto the full scrollable layout, or null. With a
     * visible scrollable view it pages down with scroll until an Espresso lookup succeeds, then
     * scrolls back to the top. With no usable scrollable view it does one lookup and keeps the
     * on-screen position. An interrupted measurement is printed and leaves the result null.
     */
    public ViewAndLocation findView(Matcher matcher) {
        verbose(String.format("findView for matcher: %s", matcher));
        ViewAndLocation viewAndLocation = null;
        Activity activity = getCurrentActivity();
        View scrollableView = findScrollableView(activity);
        verbose(String.format("findView: findScrollableView returned %s", scrollableView));
        if (scrollableView != null && scrollableView.getVisibility() == View.VISIBLE && scrollableView.getHeight() > 0) {
            verbose("findView: scrolling scrollableView");
            try {
                int fullHeight = getFullScrollableHeight(activity, scrollableView);
                // One page is the visible content height without vertical padding; scrollCount is
                // the number of pages after the first.
                int stepHeight = scrollableView.getHeight() - scrollableView.getPaddingBottom() - scrollableView.getPaddingTop();
                int scrollCount = fullHeight / stepHeight;

                for (int step = 0; step <= scrollCount; step++) {
                    View view = null;
                    try {
                        view = findViewInternal(matcher);
                    } catch (PerformException | NoMatchingViewException e) {
                        verbose("Target element was not found. Trying to scroll and search again...");
                        scroll(activity, scrollableView, stepHeight, step);
                    }
                    if (view != null) {
                        verbose("Target element was found.");
                        // Index 1 is the vertical coordinate; only that one is shifted onto the
                        // full layout below.
                        int[] viewPosition = getViewPositionAndSize(view);
                        int positionOnFullLayout = stepHeight * step;

                        if (scrollCount == 1 && step != 0) {
                            viewPosition[1] += fullHeight - stepHeight;
                        } else if (scrollCount > 0 && step == scrollCount) {
                            // The last page can only scroll until the bottoms line up. With
                            // fullHeight 2500 and stepHeight 1000, scrollCount is 2, so at step 2
                            // the shift is 2000 - (1000 - 500) = 1500 instead of 2000. The
                            // scrollCount == 1 case above applies the same idea: fullHeight 1500
                            // gives a shift of 500.
                            viewPosition[1] = viewPosition[1] + positionOnFullLayout - (stepHeight - (fullHeight - positionOnFullLayout));
                        } else {
                            viewPosition[1] += positionOnFullLayout;
                        }
                        viewAndLocation = new ViewAndLocation(view, viewPosition);
                        break;
                    }
                }
                // Runs whether the view was found or not, so later captures start from the top.
                scrollToTop(activity, scrollableView);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            View view = findViewInternal(matcher);
            if (view != null) {
                int[] viewPosition = getViewPositionAndSize(view);
                viewAndLocation = new ViewAndLocation(view, viewPosition);
            }
        }
        verbose(String.format("findView returned %s", viewAndLocation));
        return viewAndLocation;
    }

    /**
     * Runs a no-op ViewAction on the matched view only to capture a reference to it. Espresso runs
     * perform on the main thread and blocks until it ends, so the array holds the view when read.
     * Espresso throws NoMatchingViewException when nothing matches.
     */
    private View findViewInternal(Matcher matcher) {
        final View[] findView = {null};
        Espresso.onView(matcher).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // Requiring isDisplayed makes Espresso throw PerformException for a matched view
                // that is not on screen; findView(Matcher) relies on this to decide when to
                // scroll.
                return ViewMatchers.isDisplayed();
            }

            @Override
            public String getDescription() {
                return "Find view by Matcher";
            }

            @Override
            public void perform(UiController uiController, View view) {
                // Side effect of every lookup: the matched view loses its focusable state.
                view.setFocusable(false);
                findView[0] = view;
            }
        });
        return findView[0];
    }

    /**
     * Uses the simple class name of the resumed activity as the screen name.
     */
    public String getCurrentScreenName() {
        return getCurrentActivity().getClass().getSimpleName();
    }

    /**
     * Reads the name through the base helper, using the current activity's ApplicationInfo.
     */
    public String getAppName() {
        Activity currentActivity = getCurrentActivity();
        return getAppName(currentActivity, currentActivity.getApplicationInfo());
    }

    /**
     * Reads the dialog view on the main thread and waits at most one second on the latch. Any
     * exception gives null.
     */
    public View getDialogView() {
        try {
            final View[] resultView = {null};
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    resultView[0] = ViewsUtils.getDialog();
                    countDownLatch.countDown();
                }
            });
            countDownLatch.await(1, TimeUnit.SECONDS);
            return resultView[0];
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same main-thread pattern as getDialogView, for the popup panel view.
     */
    public View getPopupView() {
        try {
            final View[] resultView = {null};
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    resultView[0] = ViewsUtils.getPopupPanel();
                    countDownLatch.countDown();
                }
            });
            countDownLatch.await(1, TimeUnit.SECONDS);
            return resultView[0];
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Delegates to GoogleMapsHelper, passing this provider's logger.
     */
    public Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean isSupport, long awaitTimeout) {
        return GoogleMapsHelper.getGoogleMapFragmentScreenshot(activity, fragmentId, isSupport, awaitTimeout, mLogger);
    }

    /**
     * Delegates to GoogleMapsHelper with the map view id, the timeout and this provider's logger.
     */
    public Bitmap getGoogleMapViewScreenshot(Activity activity, int googleMapsId, long awaitTimeout) {
        return GoogleMapsHelper.getGoogleMapViewScreenshot(activity, googleMapsId, awaitTimeout, mLogger);
    }

    /**
     * True only for a RecyclerView whose StaggeredGridLayoutManager has reverse layout set. Any
     * other view or layout manager gives false, as does a missing RecyclerView class.
     */
    public boolean isReversed(View scrollableView) {
        boolean isReversed = false;
        try {
            if (scrollableView instanceof RecyclerView) {
                RecyclerView.LayoutManager layoutManager = ((RecyclerView) scrollableView).getLayoutManager();
                if (layoutManager instanceof StaggeredGridLayoutManager) {
                    isReversed = ((StaggeredGridLayoutManager) layoutManager).getReverseLayout();
                }
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return isReversed;
    }

    /**
     * With full set, the height is the full scrollable height; measuring it scrolls the view and
     * resets it. If interrupted, the current height is kept.
     */
    public Region getViewRegion(View view, boolean full) {
        int height = view.getHeight();
        if (full) {
            try {
                // scanForActivity is a base-class helper that resolves the activity from the
                // view's context.
                Activity activity = scanForActivity(view.getContext());
                height = getFullScrollableHeight(activity, view);
            } catch (InterruptedException ignored) {
            }
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int top = location[1];
        // The status bar is subtracted only when the view's context is an Activity itself, not a
        // wrapper around one.
        if (view.getContext() instanceof Activity) {
            top -= getStatusBarHeight(view.getContext());
        }
        // The top is clamped to 0. For a view at screen y 300 under a 63 px status bar, the top is
        // 237.
        Region region = new Region(view.getWidth(), height, Math.max(top, 0), location[0]);
        mLogger.verbose("View region: " + region.toString());
        return region;
    }

    /**
     * Finds a view by content description through the same capture-by-action pattern as
     * findViewInternal.
     */
    public View findView(String text) {
        final View[] findView = {null};
        Espresso.onView(ViewMatchers.withContentDescription(text)).perform(new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // This constraint only requires a content description and, unlike
                // findViewInternal, does not require the view to be displayed.
                return ViewMatchers.hasContentDescription();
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
     * Delegates to the maps helper only when the maps class is present; otherwise it logs how to
     * add it.
     */
    protected void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap bitmap) {
        try {
            // Probes by name first, so a missing maps library throws ClassNotFoundException here
            // instead of failing inside the helper.
            Class.forName("com.google.android.gms.maps.GoogleMap");
            GoogleMapsHelper.checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, bitmap, this, mLogger);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            log("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }

    /**
     * Estimates content height by adding up the dy values from an OnScrollListener, starting from
     * the viewport height. Each pass waits up to the delay for a scroll event. An event or a
     * changed total resets the idle count; an idle pass counts once and posts another step. The
     * loop ends after 3 idle passes in a row or once the total reaches cutOff.
     */
    private int getRecyclerViewFullScrollableHeight(final Activity activity, final RecyclerView recyclerView, int scrollRequestDelay, int scrollStep, int cutOff) throws InterruptedException {
        // Index 0 is the running total and index 1 the total at the last change; both start at the
        // viewport height, since that much content is already visible.
        int[] scrollHeightLastScroll = {recyclerView.getHeight(), recyclerView.getHeight()};
        RecyclerView.OnScrollListener scrollListener = null;
        ReentrantLock lock = new ReentrantLock();
        Condition newScrollCondition = lock.newCondition();
        // Held in an array so that the listener's anonymous class can read it.
        boolean[] isReversed = {isReversed(recyclerView)};
        boolean scrollListenerAdded = false;
        int tries = 0;

        mLogger.log("RecyclerView: viewport size: " + scrollHeightLastScroll[0]);
        // For example, with a viewport of 1000, a step of 300 and a cut-off of 5000, the total
        // grows to 1300, 1600 and so on, until three passes in a row bring no change.
        while (tries < 3 && scrollHeightLastScroll[0] < cutOff) {
            if (!scrollListenerAdded) {
                scrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        lock.lock();
                        // A reversed layout is scrolled with a negative step, so dy is negative
                        // there and is negated to keep the total growing.
                        scrollHeightLastScroll[0] += isReversed[0] ? -dy : dy;
                        newScrollCondition.signal();
                        lock.unlock();
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);
                scrollListenerAdded = true;
            }

            lock.lock();
            // await releases the lock while waiting, which lets the listener signal; it returns
            // false when the delay passes with no signal.
            boolean waitResult = newScrollCondition.await(scrollRequestDelay, TimeUnit.MILLISECONDS);
            // Checking the total as well catches scroll events that arrived while this thread was
            // not waiting.
            if (waitResult || scrollHeightLastScroll[0] != scrollHeightLastScroll[1]) {
                scrollHeightLastScroll[1] = scrollHeightLastScroll[0];
                tries = 0;
            } else {
                tries++;
                // A step is posted only after an idle pass, so each pass drives at most one new
                // scroll.
                recyclerView.post(() -> {
                    recyclerView.scrollBy(0, isReversed[0] ? -scrollStep : scrollStep);
                });
            }
            lock.unlock();
        }
        // Removing the listener stops later scrolls, such as the reset to top, from changing the
        // total.
        recyclerView.removeOnScrollListener(scrollListener);
        mLogger.log("RecyclerView: calculated size " + scrollHeightLastScroll[0]);
        // The last step can overshoot: a total of 5100 with a cut-off of 5000 returns 5000.
        return Math.min(scrollHeightLastScroll[0], cutOff);
    }

    @Deprecated
    private int getRecyclerViewFullScrollableHeight_OLD(final Activity activity, final RecyclerView recyclerView) throws InterruptedException {
        Set<SizeItem> items = new HashSet<>();

        int itemCount = 0;
        if (recyclerView.getAdapter() != null) {
            itemCount = recyclerView.getAdapter().getItemCount();
        }
        verbose("Items count: " + itemCount);
        // No adapter, or an adapter with no items, gives 0 without scrolling.
        if (itemCount == 0) {
            return 0;
        }
        // Grid and staggered managers report their span count; any other manager counts as one
        // column.
        int columnCount = 1;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            columnCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            columnCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        List types = new ArrayList<>();
        types.add(ImageView.class);
        types.add(RecyclerView.class);
        final View[] recyclerElement = new View[1];
        final boolean isReversed = isReversed(recyclerView);

        long startTime = System.currentTimeMillis();
        while (items.size() != itemCount) {
            // Resumes at items.size(), so it expects the positions collected so far to be 0 to
            // size - 1. It stops at the first position not laid out yet, and a page scroll
            // follows.
            for (int i = items.size(); i < itemCount; i++) {
                Thread.sleep(50);
                if (layoutManager == null || layoutManager.findViewByPosition(i) == null) {
                    break;
                }
                recyclerElement[0] = layoutManager.findViewByPosition(i);

                if (recyclerElement[0] != null) {
                    if (recyclerElement[0] instanceof ViewGroup) {
                        List<View> innerViews = ViewsUtils.findAll((ViewGroup) recyclerElement[0], types);
                        if (!innerViews.isEmpty()) {
                            for (View view : innerViews) {
                                final View[] innerElement = new View[]{view};
                                if (innerElement[0].isShown()) {
                                    final boolean[] isLoaded = {false};

                                    // Inner views with no height are waited on through a one-shot
                                    // pre-draw listener that flags them as loaded once a post
                                    // runs.
                                    if (innerElement[0].getHeight() <= 0) {
                                        verbose("View has a zero height, so we need wait until it will be ready to be drawn...");
                                        innerElement[0].getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                verbose("onPreDraw() method is called...");
                                                try {
                                                    if (innerElement[0].getHeight() == 0) {
                                                        verbose("Height is sill 0... Executing .post() method...");
                                                        innerElement[0].post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                verbose("Now view should be fully visible on the screen...");
                                                                isLoaded[0] = true;
                                                            }
                                                        });
                                                    } else {
                                                        verbose("View height: " + innerElement[0].getHeight());
                                                    }
                                                    return true;
                                                } finally {
                                                    innerElement[0].getViewTreeObserver().removeOnPreDrawListener(this);
                                                }
                                            }
                                        });
                                    } else {
                                        verbose("View already has a measured height: " + view.getHeight());
                                        innerElement[0].post(new Runnable() {
                                            @Override
                                            public void run() {
                                                isLoaded[0] = true;
                                            }
                                        });
                                    }

                                    long loadStartTime = System.currentTimeMillis();
                                    // Busy-waits for the loaded flag for at most one second.
                                    while (!isLoaded[0]) {
                                        long totalTime = System.currentTimeMillis() - loadStartTime;
                                        if (totalTime > 1000) break;
                                    }
                                }
                            }
                        }

                    } else if (recyclerElement[0].getHeight() <= 0 || recyclerElement[0].getWidth() <= 0) {
                        final View[] view = {recyclerElement[0]};
                        final boolean[] isLoaded = {false};

                        view[0].getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                verbose("onPreDraw() method is called...");
                                try {
                                    if (view[0].getHeight() == 0 || view[0].getWidth() == 0) {
                                        verbose("Height is sill 0... Executing .post() method...");
                                        view[0].post(new Runnable() {
                                            @Override
                                            public void run() {
                                                verbose("Now view should be fully visible on the screen...");
                                                isLoaded[0] = true;
                                            }
                                        });
                                    } else {
                                        verbose("View height: " + view[0].getHeight());
                                    }
                                    return true;
                                } finally {
                                    view[0].getViewTreeObserver().removeOnPreDrawListener(this);
                                }
                            }
                        });

                        long startTime1 = System.currentTimeMillis();
                        while (!isLoaded[0]) {
                            long totalTime = System.currentTimeMillis() - startTime1;
                            if (totalTime > 1000) break;
                        }
                    }
                    Rect rect = new Rect();
                    layoutManager.calculateItemDecorationsForChild(recyclerElement[0], rect);
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) recyclerElement[0].getLayoutParams();
                    int column = 0;
                    if (layoutParams instanceof GridLayoutManager.LayoutParams) {
                        column = ((GridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
                    } else if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                        column = ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
                    }
                    // Item height includes decoration insets and vertical margins: 200 + 8 + 8 + 4
                    // + 4 = 224, for example.
                    items.add(new SizeItem(i, recyclerElement[0].getHeight() + rect.top + rect.bottom + layoutParams.bottomMargin + layoutParams.topMargin, column));
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Scrolls one viewport per pass, upward for reverse layouts.
                    recyclerView.scrollBy(0, isReversed ? -1 * recyclerView.getHeight() : recyclerView.getHeight());
                }
            });
            if (items.size() == itemCount) {
                long totalTime = System.currentTimeMillis() - startTime;
                verbose(String.format("All items processed (%s). Height is calculated. Stop calculation...", totalTime / 1000));
                break;
            } else {
                long totalTime = System.currentTimeMillis() - startTime;
                // Gives up after 60 seconds and keeps the heights collected so far.
                if (totalTime > (1000 * 60)) {
                    verbose(String.format("Scrollable height calculation takes more that %s seconds. Stop calculation...", 60));
                    verbose("Calculated items count: " + items.size());
                    break;
                }
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });

        // Heights are summed per span index; the array is sized by the span count, so each index
        // must be below it.
        int[] columnHeight = new int[columnCount];
        for (SizeItem sizeItem : items) {
            columnHeight[sizeItem.getColumn()] += sizeItem.getHeight();
        }
        // After sorting, the last entry is the tallest column: columns of 1200 and 1350 give 1350
        // before padding.
        Arrays.sort(columnHeight);

        int height = columnHeight[columnHeight.length - 1];
        height += recyclerView.getPaddingBottom() + recyclerView.getPaddingTop();

        return height;
    }


    /**
     * Returns how far the view's bottom reaches below its CoordinatorLayout's bottom, never less
     * than 0. A bottom of 2300 in a coordinator ending at 2100 gives 200.
     */
    private int getBehaviorHeight(View scrollableView) {
        int offset = 0;
        if (scrollableView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            // The parent is cast on the basis that CoordinatorLayout.LayoutParams imply a
            // CoordinatorLayout parent.
            CoordinatorLayout coordinator = (CoordinatorLayout) scrollableView.getParent();
            offset = Math.max(0, (scrollableView.getBottom() - coordinator.getBottom()));
        }
        return offset;
    }

    @Deprecated
    private int getBehaviorHeight(CoordinatorLayout.LayoutParams layoutParams, Activity activity) {
        int behaviourHeight = 0;
        if (layoutParams.getBehavior() != null) {
            if (layoutParams.getBehavior() instanceof AppBarLayout.ScrollingViewBehavior) {
                try {
                    Class<?> superclass = ((AppBarLayout.ScrollingViewBehavior) layoutParams.getBehavior()).getClass().getSuperclass();
                    if (superclass != null) {
                        // getDeclaredField only searches the class it is called on, so the field
                        // must be declared directly on that superclass.
                        Field tempRect1 = superclass.getDeclaredField("tempRect1");
                        tempRect1.setAccessible(true);
                        Rect rect = (Rect) tempRect1.get(layoutParams.getBehavior());
                        behaviourHeight = rect.top;
                    } else {
                        mLogger.verbose("Super class is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return behaviourHeight;
    }

    /**
     * Walks up one parent per call. Each step casts the parent to ViewGroup, so reaching the top
     * of the hierarchy throws, and getBehaviorOffset catches it.
     */
    private int tryGetBehaviorHeightFromParentView(ViewGroup view) {
        if (view.getParent() instanceof CoordinatorLayout) {
            return getBehaviorHeight(view);
        } else {
            return tryGetBehaviorHeightFromParentView((ViewGroup) view.getParent());
        }
    }

    /**
     * Same upward walk, returning the first CoordinatorLayout ancestor; with none, the walk ends
     * in an exception.
     */
    private CoordinatorLayout getCoordinatorLayout(ViewGroup view) {
        if (view.getParent() instanceof CoordinatorLayout) {
            return (CoordinatorLayout) view.getParent();
        } else {
            return getCoordinatorLayout((ViewGroup) view.getParent());
        }
    }

    @Nullable
    public Package getUsedEspressoPackage() {
        return Espresso.class.getPackage();
    }

    @Override
    protected void checkForExtraElements(Activity activity, boolean withStatusBar, boolean withActionBar,
                                         Bitmap bitmap, ScreenshotMode type) {
        if (type != ScreenshotMode.SCREEN_CAPTURE) {
            super.checkForExtraElements(activity, withStatusBar, withActionBar, bitmap, type);
        }
    }

    @Override
    protected Bitmap getViewPortScreenshot(Activity activity, boolean hideCaret,
                                           boolean includeAllLayers, ScreenshotMode type) {
        if (type == ScreenshotMode.SCREEN_CAPTURE) {
            getLogger().verbose("Using Screenshot functionality");
            getLogger().verbose("includeAllLayers: " + includeAllLayers);
            View decorView = getDecorView(activity);
            if (hideCaret) {
                disableCursors(decorView);
            }
            // Cursors are disabled on the decor view before this capture, so a hidden caret stays
            // out of the bitmap.
            return Screenshot.capture().getBitmap();
        }
        return super.getViewPortScreenshot(activity, hideCaret, includeAllLayers, type);
    }

    /**
     * Checks the permission for the app under test, through the target context, and throws
     * EyesException when it is not granted.
     */
    protected void permissionVerification() {
        int permissionResult = ContextCompat.checkSelfPermission(InstrumentationRegistry.getInstrumentation().getTargetContext(), Manifest.permission.INTERNET);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            throw new EyesException("Usage of INTERNET permission is mandatory, please add android.permission.INTERNET permission to AndroidManifest.xml");
        }
    }

    /**
     * Measures the status bar from the bounds of a system UI element found through UiAutomator.
     * Returns -1 when the element is absent or UiAutomator is not on the classpath.
     */
    protected int getStatusBarHeightFromNotificationPanel() {
        int statusBarHeight = -1;
        try {
            final UiDevice uiDevice = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation());
            // exists() is checked first; getBounds can still throw UiObjectNotFoundException if
            // the element disappears in between, and that also leaves -1.
            final UiObject uiObject = uiDevice.findObject(new UiSelector().resourceId("com.android.systemui:id/quick_status_bar_system_icons"));
            if (uiObject.exists()) {
                final Rect bounds = uiObject.getBounds();
                statusBarHeight = bounds.height();
            }
        } catch (NoClassDefFoundError ignored) {
        } catch (UiObjectNotFoundException ignored) {
        }
        return statusBarHeight;
    }

    @Override
    public boolean isContentUnderBars(final Activity activity, final int bars) {
        boolean result = super.isContentUnderBars(activity, bars);
        // A bitmask test, so the extra check also applies when other bars are requested together
        // with the status bar.
        if ((bars & STATUS_BAR) == STATUS_BAR) {
            ViewGroup contentView = (ViewGroup) getContentView(activity);
            return result && ViewsUtils.findView(contentView, Arrays.asList(new Class[]{AppBarLayout.class})) == null;
        }
        return result;
    }


}
