/*
 * Captures the current activity as one tall bitmap by scrolling its scrollable view (ScrollView,
 * NestedScrollView, ListView or GridView under the content root) page by page.
 * captureScrollingScreenshot measures the total content height and captures one frame before the
 * loop. It then captures one frame per view-height page, trimming the last to the leftover
 * content, and adds a footer frame when screen space remains below the view. The frames are
 * stacked top to bottom with stitchBitmaps. With no scrollable view, or one of zero height, a
 * single device screenshot is taken, and only that path uses includeAllLayers.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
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
import java.util.List;

class FrameScreenshotProvider implements ScreenshotProvider {

  /**
   * Stays false when the no-argument constructor is used.
   */
  private boolean includeAllLayers = false;

  public FrameScreenshotProvider() {
  }

  public FrameScreenshotProvider(boolean includeAllLayers) {
    this.includeAllLayers = includeAllLayers;
  }

  @Override
  public String getImage() {
    final Activity activity = DeviceUtilsFactory.instance().getCurrentActivity();
    final Bitmap bitmap;
    try {
      // Any failure, including an interrupted sleep, is wrapped in a RuntimeException, so callers
      // see only an unchecked exception.
      bitmap = captureScrollingScreenshot(activity);
    } catch (Exception e) {
      throw new RuntimeException("Unable to capture screenshot.", e);
    }
    return ImageUtils.bitmapToString(bitmap);
  }

  private Bitmap captureScrollingScreenshot(Activity activity) throws InterruptedException, IOException {
    View scrolledView = findScrollableView(activity);

    Bitmap screenshot = null;

    if (scrolledView == null || scrolledView.getHeight() == 0) {
      screenshot = DeviceUtilsFactory.instance().captureScreenshot(activity, false, true, includeAllLayers);
    } else {
      // Holds the full content height. For scroll views it is the first child's height; for lists
      // and grids it is measured from the adapter items.
      int scrolledViewData = 0;
      if (scrolledView instanceof ScrollView) {
        scrolledViewData = ((ScrollView) scrolledView)
            .getChildAt(0)
            .getHeight();// get child total height
      } else if (scrolledView instanceof NestedScrollView) {
        scrolledViewData = ((NestedScrollView) scrolledView)
            .getChildAt(0)
            .getHeight();// get child total height

      } else if (scrolledView instanceof ListView) {
        scrolledViewData = measureListViewHeight((ListView) scrolledView);
      } else if (scrolledView instanceof GridView) {
        scrolledViewData = measureGridViewHeight((GridView) scrolledView);
      }
      // Starts from the top and hides scroll bars so they do not appear in the captured frames.
      scrolledView.scrollTo(0, 0);
      scrolledView.setVerticalScrollBarEnabled(false);
      scrolledView.setHorizontalScrollBarEnabled(false);

      final View finalScrolledView = scrolledView;

      int finalScrolledViewHeight = finalScrolledView.getHeight();
      int finalScrolledViewData = scrolledViewData;
      // Counts whole pages. With content 2500 and view 1000, count is 2, and the loop runs for i =
      // 0, 1 and 2. The division cannot be by zero because zero-height views take the
      // single-screenshot path above.
      int count = finalScrolledViewData / finalScrolledViewHeight;
      final int finalCount = count;

      List<Bitmap> bitmaps = new ArrayList<>();

      final int[] location = new int[2];
      // location[1] is the view's top edge on screen, in pixels.
      finalScrolledView.getLocationOnScreen(location);

      bitmaps.add(DeviceUtilsFactory.instance().captureFrame(activity, new Region(0,
          location[1] - DeviceUtilsFactory.instance().getStatusBarHeight(activity),
          DeviceUtilsFactory.instance().getStatusBarHeight(activity),
          0)));

      for (int i = 0; i <= finalCount; i++) {
        // Each pass captures a frame, posts a one-page scroll, and then sleeps 500 ms so the
        // scroll can take effect before the next capture.
        Bitmap bitmap = DeviceUtilsFactory.instance().captureFrame(activity, new Region(0, finalScrolledView.getHeight(), location[1], 0));

        if (i == finalCount) {
          if (finalCount != 0) {
            int remains = finalScrolledViewData - finalScrolledViewHeight * i;
            // Nothing is left when the content is an exact multiple of the view height.
            if (remains <= 0) {
              break;
            }
            // Keeps only the bottom remains rows, because scrolling stops at the end of the
            // content and leaves the unseen part at the bottom. In the 2500/1000 example, remains
            // is 500, so rows 500 to 999 are kept. When content is smaller than the view, count is
            // 0 and the single frame is not trimmed.
            bitmap = Bitmap.createBitmap(bitmap, 0, finalScrolledViewHeight - remains, bitmap.getWidth(), remains);
          }
        }

        bitmaps.add(bitmap);
        scrollView(activity, finalScrolledView, finalScrolledViewHeight, i);
        Thread.sleep(500);
      }

      // Space below the view. For example, a screen of 1920 with the view top at 300 and height
      // 1400 leaves a 220-pixel footer frame.
      int footerHeight = DeviceUtilsFactory.instance().getScreenHeight(activity) - (location[1] + finalScrolledView.getHeight());
      if (footerHeight > 0)
        bitmaps.add(DeviceUtilsFactory.instance().captureFrame(activity, new Region(0, footerHeight, location[1] + finalScrolledView.getHeight(), 0)));

      Bitmap firstBitmap = bitmaps.get(0);
      // Folds the list in order: the first two frames are joined, then each further frame is
      // appended below the growing result.
      for (int i = 1; i < bitmaps.size(); i++) {
        Bitmap bitmap = bitmaps.get(i);
        if (screenshot == null) {
          screenshot = stitchBitmaps(firstBitmap, bitmap);
        } else {
          screenshot = stitchBitmaps(screenshot, bitmap);
        }
      }
    }
    return screenshot;
  }

  /**
   * Lists and grids scroll relatively by one page with scrollListBy, which is called only on
   * KitKat and later; other views scroll to an absolute offset. For example, i = 0 with height
   * 1000 goes to y = 1000.
   */
  private void scrollView(final Activity activity, final View finalScrolledView, final int finalScrolledViewHeight, final int i) {
    if ((finalScrolledView instanceof ListView) || (finalScrolledView instanceof GridView)) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((AbsListView) finalScrolledView).scrollListBy(finalScrolledViewHeight);
          }
        }
      });
    } else {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          finalScrolledView.scrollTo(finalScrolledView.getScrollX(), finalScrolledViewHeight * (i + 1));
        }
      });
    }
  }

  private int measureListViewHeight(ListView view) {
    int totalHeight = 0;
    // Builds a fresh view for every adapter item at the list's width with unbounded height, and
    // sums the measured heights; divider heights are not added.
    for (int i = 0, count = view.getAdapter().getCount(); i < count; i++) {
      View item = view.getAdapter().getView(i, null, view);
      item.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
      item.setDrawingCacheEnabled(true);
      item.buildDrawingCache();
      totalHeight += item.getMeasuredHeight();
    }
    return totalHeight;
  }

  private int measureGridViewHeight(GridView view) {
    int totalHeight = 0;
    int columnWidth;
    int numColumns = view.getNumColumns();
    Integer cWidth;
    // Uses the column-width getter from Jelly Bean on, and reflection on the private field before
    // that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      cWidth = view.getColumnWidth();
    } else {
      try {
        Field cwField = GridView.class.getDeclaredField("mColumnWidth");
        cwField.setAccessible(true);
        cWidth = (Integer) cwField.get(view);
        cwField.setAccessible(false);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    columnWidth = cWidth;
    boolean lastMeasured = true;
    for (int i = 0, count = view.getAdapter().getCount(); i < count; i++) {
      View item = view.getAdapter().getView(i, null, view);
      item.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
      // One item height is added per completed row, plus one more when a partial last row
      // remains.
      if ((i + 1) % numColumns == 0) {
        totalHeight += item.getMeasuredHeight();
      }
      // Worked case with 7 items and 3 columns: i = 2 and i = 5 each add a row height. At i = 4, 2
      // items remain, which is fewer than 3, so item 4's height is added once for the partial row,
      // giving three rows. With 6 items, count % 3 is 0 and only two rows are counted.
      if (count % numColumns != 0 && (count - (i + 1)) != 0 && (count - (i + 1)) < numColumns && lastMeasured) {
        totalHeight += item.getMeasuredHeight();
        lastMeasured = false;
      }
    }
    return totalHeight;
  }

  private View findScrollableView(Activity activity) {
    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    // The first child of the content frame is the layout root that ViewsUtils.find searches for
    // the listed classes.
    ViewGroup rootView = (ViewGroup) content.getChildAt(0);

    List<Class<? extends View>> scrollableViews = new ArrayList<>();
    scrollableViews.add(ScrollView.class);
    scrollableViews.add(NestedScrollView.class);
    scrollableViews.add(ListView.class);
    scrollableViews.add(GridView.class);
    return ViewsUtils.find(rootView, scrollableViews);
  }

  private Bitmap stitchBitmaps(Bitmap bitmap1, Bitmap bitmap2) throws InterruptedException {
    // The result takes the first bitmap's width and the sum of both heights in ARGB_8888, with the
    // second bitmap drawn directly below the first. Each stitch then sleeps 200 ms.
    Bitmap bitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight() + bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas comboImage = new Canvas(bitmap);
    comboImage.drawBitmap(bitmap1, 0f, 0f, null);
    comboImage.drawBitmap(bitmap2, 0f, bitmap1.getHeight(), null);
    Thread.sleep(200);
    return bitmap;
  }

}
