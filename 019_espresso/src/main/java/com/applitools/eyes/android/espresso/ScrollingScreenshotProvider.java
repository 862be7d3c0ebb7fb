/*
 * Builds one tall screenshot of the current activity by finding a scrollable view, scrolling it
 * one view-height at a time, capturing each frame and stacking the frames vertically; getImage
 * turns the result into a string with ImageUtils. The content height that sets the number of
 * frames is measured per widget type: child height for ScrollView and NestedScrollView, summed
 * adapter item heights for ListView and GridView, and heights sampled while scrolling for
 * RecyclerView. A strip above the view and a footer strip below it are added around the scrolled
 * frames. With no scrollable view, or one of zero height, a single ordinary capture is returned
 * instead. Scrolls are posted to the UI thread and followed by fixed sleeps so each frame is drawn
 * before it is captured.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.espresso.utils.DeviceUtilsFactory;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.applitools.eyes.android.espresso.utils.ViewsUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ScrollingScreenshotProvider implements ScreenshotProvider {
    /**
     * Passed as the last argument of captureScreenshot on the non-scrolling path; the no-argument
     * constructor leaves it false.
     */
    private boolean fallbackToWindow;
    public ScrollingScreenshotProvider() {
        this.fallbackToWindow = false;
    }

    public ScrollingScreenshotProvider(boolean fallbackToWindow) {
        this.fallbackToWindow = fallbackToWindow;
    }

    @Override
    public String getImage() {
        final Bitmap screenshot;
        Activity activity = DeviceUtilsFactory.instance().getCurrentActivity();
        // Any failure, including an interrupted sleep, reaches callers as one unchecked
        // RuntimeException.
        try {
            screenshot = captureStitched(activity);
        } catch (Exception e) {
            throw new RuntimeException("Unable to capture screenshot.", e);
        }
        return ImageUtils.bitmapToString(screenshot);
    }

    private Bitmap captureStitched(final Activity activity) throws InterruptedException, IOException {
        Bitmap screenshot = null;
        final View scrollable = findScrollableView(activity);

        // The zero-height check also keeps partialHeight nonzero for the division that computes
        // pageAmount.
        if (scrollable == null || scrollable.getHeight() == 0) {
            screenshot = DeviceUtilsFactory.instance().captureScreenshot(activity, false, true, fallbackToWindow);
        } else {

            // Stays 0 for any type not listed here; a RecyclerView gets its height inside the try
            // below.
            int totalHeight = 0;
            if (scrollable instanceof ScrollView) {
                totalHeight = ((ScrollView) scrollable).getChildAt(0).getHeight();
            } else if (scrollable instanceof NestedScrollView) {
                totalHeight = ((NestedScrollView) scrollable).getChildAt(0).getHeight();
            } else if (scrollable instanceof ListView) {
                totalHeight = measureListHeight((ListView) scrollable);
            } else if (scrollable instanceof GridView) {
                totalHeight = measureGridHeight((GridView) scrollable);
            }
            // The instanceof test needs the RecyclerView class; if it cannot be loaded the error
            // is swallowed and neither reset branch runs.
            try {
                if (scrollable instanceof RecyclerView) {
                    totalHeight = measureRecyclerHeight(activity, (RecyclerView) scrollable);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((RecyclerView) scrollable).scrollToPosition(0);
                        }
                    });

                } else {
                    scrollable.scrollTo(0, 0);
                }
            } catch (NoClassDefFoundError e) {
                // fine, RecyclerView is not available
            }

            // Scrollbars are turned off so they are not drawn into the captured frames.
            scrollable.setVerticalScrollBarEnabled(false);
            scrollable.setHorizontalScrollBarEnabled(false);
            int partialHeight = scrollable.getHeight();
            // For example totalHeight 2500 and partialHeight 1000 give pageAmount 2, so the loop
            // captures three frames and crops the last one to 500 px.
            int pageAmount = totalHeight / partialHeight;

            List<Bitmap> pages = new ArrayList<>();
            int[] location = new int[2];
            scrollable.getLocationOnScreen(location);

            // The first piece is the strip above the scrollable view, sized from the view's
            // on-screen y minus the status bar height so the status bar is left out.
            pages.add(DeviceUtilsFactory.instance().captureFrame(activity, new Region(0, location[1] -
                    DeviceUtilsFactory.instance().getStatusBarHeight(activity),
                    DeviceUtilsFactory.instance().getStatusBarHeight(activity), 0)));
            // The bound is inclusive so the leftover part below the last full page still gets a
            // frame.
            for (int i = 0; i <= pageAmount; i++) {

                // Each frame covers exactly the view's on-screen area: its height, starting at its
                // top y.
                Bitmap pageBitmap = DeviceUtilsFactory.instance().captureFrame(activity, new Region(0,
                        scrollable.getHeight(),
                        location[1],
                        0));

                // When pageAmount is 0 the content fits in one view, so the single frame is kept
                // whole.
                if (i == pageAmount && pageAmount != 0) {
                    int lastPageHeight = totalHeight - (partialHeight * i);
                    // Nothing is left when the content is an exact multiple of the view height.
                    if (lastPageHeight <= 0) {
                        break;
                    }
                    // Scrolling stops at the end of the content, so the unseen remainder sits at
                    // the bottom of the view; with 2500 over 1000 the crop starts at y 500 and
                    // keeps 500 px.
                    pageBitmap = Bitmap.createBitmap(pageBitmap,
                            0,
                            partialHeight - lastPageHeight,
                            pageBitmap.getWidth(),
                            lastPageHeight);
                }

                pages.add(pageBitmap);
                // Scrolling happens after capture, so frame i shows page i; the index lets
                // absolute scrolls target page i + 1.
                scrollPage(activity, scrollable, partialHeight, i);

                // Gives the scroll posted to the UI thread time to run and redraw before the next
                // capture.
                Thread.sleep(500);
            }

            // Screen area below the view, e.g. screen height 1920 with the view at y 200 and 1500
            // tall leaves a 220 px footer.
            int footerHeight = (DeviceUtilsFactory.instance().getScreenHeight(activity) -
                    (location[1] + scrollable.getHeight()));
            if (footerHeight > 0) {
                pages.add(DeviceUtilsFactory.instance().captureFrame(activity, new Region(0, footerHeight,
                        (location[1] + scrollable.getHeight()), 0)));
            }

            // The page list always holds the header and at least one frame, so the loop runs and
            // screenshot ends non-null; each pass appends the next piece below the image built so
            // far.
            Bitmap firstPage = pages.get(0);
            for (int i = 1; i < pages.size(); i++) {
                Bitmap secondImage = pages.get(i);
                if (screenshot != null) {
                    screenshot = concatenateVertically(screenshot, secondImage);
                } else {
                    screenshot = concatenateVertically(firstPage, secondImage);
                }
            }

            // Returns the view to the top so the activity is left as it was found.
            if (scrollable instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((RecyclerView) scrollable).scrollToPosition(0);
                    }
                });
            } else {
                scrollable.scrollTo(0, 0);
            }
        }

        return screenshot;
    }

    /**
     * RecyclerView is scrolled relatively by one view height and returns early; ListView and
     * GridView scroll relatively with scrollListBy only on KitKat or newer, and do not move on
     * older versions; any other view is scrolled to the absolute offset partialHeight times
     * (pageIndex + 1), e.g. 1000 and page 1 give y 2000.
     */
    private void scrollPage(final Activity activity, final View scrollable, final int partialHeight, final int pageIndex) {
        try {

            if (scrollable instanceof RecyclerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollable.scrollBy(0, partialHeight);
                    }
                });
                // Without this return the RecyclerView would also fall through to the absolute
                // scrollTo branch below.
                return;

            }
        } catch (NoClassDefFoundError e) {
            // fine, RecyclerView is not available
        }

        if (scrollable instanceof ListView || scrollable instanceof GridView) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ((AbsListView)scrollable).scrollListBy(partialHeight);
                    }
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollable.scrollTo(scrollable.getScrollX(), partialHeight * (pageIndex + 1));
                }
            });
        }
    }

    /**
     * Inflates every adapter item with no recycled view, measures it and sums the heights, so the
     * work grows with item count; list dividers are not added.
     */
    private int measureListHeight(ListView scrollable) {
        int totalHeight = 0;
        int count = scrollable.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View listItemView = scrollable.getAdapter().getView(i, null, scrollable);
            // Exact width makes wrapping content take the height it would have in the list, and an
            // unspecified height lets the item report its natural height.
            listItemView.measure(
                    View.MeasureSpec.makeMeasureSpec(scrollable.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            listItemView.layout(0, 0, listItemView.getMeasuredWidth(), listItemView.getMeasuredHeight());
            listItemView.setDrawingCacheEnabled(true);
            listItemView.buildDrawingCache();
            totalHeight += listItemView.getMeasuredHeight();
        }
        return totalHeight;
    }

    /**
     * Adds one height per grid row: full rows use the height of their last item, and a partial
     * last row is counted once through the flag.
     */
    private int measureGridHeight(GridView scrollable) {
        int totalHeight = 0;
        int count = scrollable.getAdapter().getCount();
        int numColumns = scrollable.getNumColumns();
        Integer columnWidth = 0;

        // getColumnWidth is public from Jelly Bean; older versions read the private field by
        // reflection, and a missing field becomes a RuntimeException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = scrollable.getColumnWidth();
        } else {
            try {

                Field mColumnWidth = GridView.class.getDeclaredField("mColumnWidth");
                mColumnWidth.setAccessible(true);
                columnWidth = (Integer) mColumnWidth.get(scrollable);
                mColumnWidth.setAccessible(false);

            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        boolean hasColumnHeightBeenIncluded = true;
        for (int i = 0; i < count; i++) {
            View gridItemView = scrollable.getAdapter().getView(i, null, scrollable);
            gridItemView.measure(
                    View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            gridItemView.layout(0, 0, gridItemView.getMeasuredWidth(), gridItemView.getMeasuredHeight());
            // Fires on the last item of each full row, e.g. indexes 2 and 5 with 3 columns.
            if ((i + 1) % numColumns == 0) {
                totalHeight += gridItemView.getMeasuredHeight();
            }
            // Adds one extra height at the first item after which fewer than numColumns items
            // remain; with 7 items in 3 columns this fires at index 4, so indexes 2, 4 and 5 give
            // three row heights.
            if (count % numColumns != 0 && (count - (i + 1)) != 0 && (count - (i + 1)) < numColumns && hasColumnHeightBeenIncluded) {
                totalHeight += gridItemView.getMeasuredHeight();
                hasColumnHeightBeenIncluded = false;
            }
        }
        return totalHeight;
    }

    /**
     * Scrolls to the top, then repeatedly samples the heights of the items currently laid out and
     * scrolls one view height, returns to the top, and sums one height per row.
     */
    private int measureRecyclerHeight(final Activity activity, final RecyclerView scrollable) throws InterruptedException {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollable.scrollToPosition(0);
            }
        });
        Set<IndexedHeight> heights = new HashSet<>();
        int totalHeight = 0;
        int itemCount = 0;
        if(scrollable.getAdapter() != null) {
            itemCount = scrollable.getAdapter().getItemCount();
        }
        int columnCount = 1;
        if (scrollable.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) scrollable.getLayoutManager();
            columnCount = manager.getSpanCount();
        } else if (scrollable.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) scrollable.getLayoutManager();
            columnCount = manager.getSpanCount();
        }

        // Number of view-sized scrolls needed, e.g. 50 items with 10 attached children give 5, and
        // the inclusive loop makes 6 sampling passes.
        int span = (int) Math.ceil((double) itemCount / scrollable.getChildCount());

        for (int i = 0; i <= span; i++) {

            for (int j = 0; j < itemCount; j++) {
                // The sleep runs once per item on every pass, e.g. 50 items over 6 passes wait 30
                // s.
                Thread.sleep(100);
                if (scrollable.getLayoutManager() != null && scrollable.getLayoutManager().findViewByPosition(j) != null) {
                    // Items seen on several passes with the same height collapse to one set entry
                    // through IndexedHeight's equals and hashCode.
                    heights.add(new IndexedHeight(j, scrollable.getLayoutManager().findViewByPosition(j).getHeight()));
                }
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollable.scrollBy(0, scrollable.getHeight());
                }
            });
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollable.scrollToPosition(0);
            }
        });

        // pad the last row so every row has a full set of columns
        if (columnCount != 1) {
            // Adds entries copying the height of the entry whose index is size - 1 until the count
            // divides evenly by the column count, e.g. 7 entries in 3 columns grow to 9.
            while (heights.size() % columnCount != 0) {
                IndexedHeight lastItem = null;
                for (IndexedHeight indexedHeight : heights) {
                    if (indexedHeight.getIndex() == heights.size() - 1) {
                        lastItem = indexedHeight;
                        break;
                    }
                }
                heights.add(new IndexedHeight(heights.size(), lastItem.getHeight()));
            }
        }

        // For grids only entries at multiples of columnCount count, so each row's height comes
        // from its first item; with 9 entries in 3 columns indexes 0, 3 and 6 are summed.
        for (IndexedHeight height : heights) {
            if (columnCount != 1) {
                if (height.getIndex() % columnCount == 0) {
                    totalHeight += height.getHeight();
                }
            } else {
                totalHeight += height.getHeight();
            }
        }

        return totalHeight;
    }

    private View findScrollableView(Activity activity) {
        // The search starts at the first child of the activity's content frame.
        ViewGroup mainContentFrame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List scrollableTypes = new ArrayList<>();
        scrollableTypes.add(ScrollView.class);
        scrollableTypes.add(NestedScrollView.class);
        scrollableTypes.add(ListView.class);
        scrollableTypes.add(GridView.class);
        try {
            // Guarded so that an unloadable RecyclerView class just leaves it out of the search.
            scrollableTypes.add(RecyclerView.class);
        } catch (NoClassDefFoundError e) {
            // fine, RecyclerView is not available
        }
        return ViewsUtils.find(mainContentFrame, scrollableTypes);
    }

    private Bitmap concatenateVertically(Bitmap topImage, Bitmap bottomImage) throws InterruptedException {
        // The result takes the top image's width and the sum of both heights, in ARGB_8888.
        Bitmap concatenatedImage = Bitmap.createBitmap(topImage.getWidth(), topImage.getHeight() + bottomImage.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(concatenatedImage);

        mCanvas.drawBitmap(topImage, 0f, 0f, null);
        mCanvas.drawBitmap(bottomImage, 0f, topImage.getHeight(), null);
        // Adds a fixed 200 ms wait for every piece appended.
        Thread.sleep(200);
        return concatenatedImage;
    }

    /**
     * Pairs an item position with its measured height; equals and hashCode use both fields so the
     * HashSet keeps one entry per distinct pair.
     */
    private class IndexedHeight {
        private int index;
        private int height;

        public IndexedHeight(int index, int height) {
            this.index = index;
            this.height = height;
        }

        public int getIndex() {
            return index;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IndexedHeight that = (IndexedHeight) o;

            if (index != that.index) return false;
            return height == that.height;
        }

        @Override
        public int hashCode() {
            int result = index;
            result = 31 * result + height;
            return result;
        }
    }
}
