/*
 * Builds one tall bitmap of the current activity by scrolling its scrollable view and stacking the
 * frames it captures. getImage gets the activity, passes it to captureScrollableView and encodes
 * the result as bytes. If there is no scrollable view, the view has zero height or its content
 * already fits, one viewport screenshot is returned instead. Otherwise the code captures the strip
 * above the view, then one frame per scroll step, then the strip below the view. It stacks them
 * top to bottom and scrolls back to the top, undoing the behavior scroll if it was applied.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.core.debug.DebugScreenshotsProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ScrollingScreenshotProvider implements ScreenshotProvider {

    private IComponentsProvider componentsProvider;
    private boolean includeStatusBar;
    private boolean includeNavigationBar;
    private Logger logger;
    /**
     * Rows repeated between neighbouring frames: each scroll step is this much shorter than the
     * visible height, and every frame after the first drops this many rows at its top.
     */
    private int stitchOverlap;
    private DebugScreenshotsProvider debugScreenshotsProvider;

    public ScrollingScreenshotProvider(boolean includeStatusBar,
                                       boolean includeNavigationBar,
                                       IComponentsProvider componentsProvider,
                                       Logger logger,
                                       int stitchOverlap,
                                       DebugScreenshotsProvider debugScreenshotsProvider) {
        this.includeStatusBar = includeStatusBar;
        this.includeNavigationBar = includeNavigationBar;
        this.componentsProvider = componentsProvider;
        this.logger = logger;
        this.stitchOverlap = stitchOverlap;
        this.debugScreenshotsProvider = debugScreenshotsProvider;
    }

    @Override
    public byte[] getImage() {
        Activity activity = componentsProvider.getCurrentActivity();
        Bitmap capturedScrollableArea;
        try {
            capturedScrollableArea = captureScrollableArea(activity);
        } catch (Exception e) {
            // Any failure, including an interrupt during the sleeps between scrolls, is rethrown
            // unchecked, so callers never handle the checked exceptions.
            throw new RuntimeException("Unable to capture screenshot.", e);
        }
        return ImageUtils.bitmapToBytes(capturedScrollableArea);
    }

    private Bitmap captureScrollableArea(Activity activity) throws InterruptedException, IOException {
        View scrollableView = componentsProvider.findScrollableView(activity);
        if (scrollableView != null) {
            logger.log("Found scrollableView: " + scrollableView.getClass().getName() + " | height: " + scrollableView.getHeight() + " | visibility: " + scrollableView.getVisibility());
        }
        return captureScrollableView(activity, scrollableView);
    }

    private Bitmap captureScrollableView(Activity activity, View scrollableView) throws InterruptedException, IOException {
        // A missing or zero-height view cannot be scrolled, so a single viewport capture is
        // returned.
        if (scrollableView == null || scrollableView.getHeight() == 0) {
            logger.log("Scrollable view is not presented");
            return componentsProvider.captureViewportScreenshot(activity, false, true, includeStatusBar, includeNavigationBar);
        }
        logger.log("Scrollable view instance of " + scrollableView.getClass().getSimpleName());

        int maxScrollableHeight = componentsProvider.getFullScrollableHeight(activity, scrollableView);

        logger.log("Max scrollable height = " + maxScrollableHeight);
        logger.log("Scrollable view height = " + scrollableView.getHeight());

        // If the content is no taller than the view, there is nothing to scroll and one viewport
        // capture is enough.
        if (scrollableView.getHeight() == 0 || maxScrollableHeight <= scrollableView.getHeight()) {
            return componentsProvider.captureViewportScreenshot(activity, false, true, includeStatusBar, includeNavigationBar);
        }

        boolean setBehavior = false;
        // behaviorOffset rows are left out of every frame and every scroll step; a positive value
        // also triggers the behavior scroll just before the last frame.
        int behaviorOffset = componentsProvider.getBehaviorOffset(activity, scrollableView);
        logger.log("BehaviorOffset = " + behaviorOffset);
        logger.log("Stitch overlap = " + stitchOverlap);

        // Scroll bars are turned off before any frame is taken so they do not appear in the parts;
        // the change is posted to the UI thread.
        disableScrollBars(activity, scrollableView);

        //If behavior exists stitching will not count it at all according to coordinates and height
        int singleScrollStep = scrollableView.getHeight() - scrollableView.getPaddingBottom() - scrollableView.getPaddingTop() - behaviorOffset - stitchOverlap;
        // Integer division; singleScrollStep must stay positive. Example: height 1000, no padding,
        // behaviorOffset 100, overlap 50 gives a step of 850. A scrollable height of 3000 then
        // gives 3 steps, so the loop makes 4 captures. The last step is the first whose frame
        // reaches the bottom, so 2550 stops at step 2.
        int maxScrollSteps = (maxScrollableHeight - stitchOverlap - 1) / singleScrollStep;

        logger.log("One scroll step = " + singleScrollStep);
        // This logs the unrounded ratio, which can differ from the integer maxScrollSteps the loop
        // actually uses.
        logger.log("maxScrollSteps = " + ((double) (maxScrollableHeight)) / (singleScrollStep));

        List<Bitmap> scrollParts = new ArrayList<>();
        int[] scrollableViewLocation = new int[2];
        // The position is read once, before any scrolling, and reused as the top of every frame.
        scrollableView.getLocationInWindow(scrollableViewLocation); // in the current viewport
        logger.log("Scrollable view location [" + scrollableViewLocation[0] + ", " + scrollableViewLocation[1] + "]");
        logger.log("Scrollable view size [" + scrollableView.getWidth() + ", " + scrollableView.getHeight() + "]");
        // If the view starts below the status bar, the area between the status bar and the view's
        // top is captured first, so it appears once at the top of the result.
        if (scrollableViewLocation[1] - componentsProvider.getStatusBarHeight(activity) > 0) {
            scrollParts.add(componentsProvider.captureFrame(activity, new Region(0, scrollableViewLocation[1] - componentsProvider.getStatusBarHeight(activity), componentsProvider.getStatusBarHeight(activity), 0), includeNavigationBar));
        }

        for (int step = 0; step <= maxScrollSteps; ++step) {

            // Step 0 keeps the top padding; later steps also drop the top padding and the overlap
            // rows that the previous frame already holds. With the earlier example numbers, step 0
            // is 900 rows high and each later step is 850, matching the scroll step.
            int screenshotHeight = scrollableView.getHeight()
                    - scrollableView.getPaddingBottom()
                    - ((step != 0) ? scrollableView.getPaddingTop() + stitchOverlap : 0)
                    - behaviorOffset;
            int scrollViewLocationY = scrollableViewLocation[1] + ((step != 0) ? scrollableView.getPaddingTop() + stitchOverlap : 0);

            Region screenshotRectangle = new Region(0, screenshotHeight, scrollViewLocationY, 0);
            Bitmap screenshot = componentsProvider.captureFrame(activity, screenshotRectangle, includeNavigationBar);

            // On the last of several steps, most of the frame repeats rows already captured, so
            // only the bottom remaining rows are kept. With the example numbers and a scrollable
            // height of 3000, step 3 keeps 3000 - 2550 - 50 = 400 of its 850 rows.
            if ((step == maxScrollSteps) && (maxScrollSteps != 0)) {
                int remainingHeightToBeCaptured = maxScrollableHeight - singleScrollStep * step - stitchOverlap;
                if (remainingHeightToBeCaptured > 0) {
                    screenshot = Bitmap.createBitmap(screenshot, 0, screenshot.getHeight() - remainingHeightToBeCaptured, screenshot.getWidth(), remainingHeightToBeCaptured);
                }
            }
            scrollParts.add(screenshot);
            // The provider receives both the step size and the step index; the 500 ms sleep below
            // gives the view time to settle before the next capture.
            componentsProvider.scroll(activity, scrollableView, singleScrollStep, step);

            // The behavior is scrolled only once, after the second-to-last frame, and the flag
            // records this so it can be reversed at the end.
            if (behaviorOffset > 0 && (step == maxScrollSteps - 1)) {
                componentsProvider.scrollBehavior(activity, scrollableView, behaviorOffset);
                setBehavior = true;
            }

            Thread.sleep(500);
        }
        // The decor view height is used unless it equals the screen height plus the bottom
        // navigation bar height. In that case the screen height alone is used, which leaves the
        // navigation bar out.
        int screenRealHeight = activity.getWindow().getDecorView().getHeight();
        if (componentsProvider.getScreenHeight(activity) + componentsProvider.getBottomNavigationBarHeight(activity) - activity.getWindow().getDecorView().getHeight() == 0) {
            screenRealHeight = componentsProvider.getScreenHeight(activity);
        }
        // Rows of the window below the view's bottom padding, plus behaviorOffset. If this is
        // positive, that strip is captured as the last part; a capture rejected with
        // IllegalArgumentException is logged and skipped.
        int remainingHeight = screenRealHeight + behaviorOffset - (scrollableViewLocation[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom());
        logger.log("Remaining height = " + remainingHeight);
        if (remainingHeight > 0) {
            try {
                scrollParts.add(componentsProvider.captureFrame(activity, new Region(0, remainingHeight, scrollableViewLocation[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom() - behaviorOffset, 0), includeNavigationBar));
            } catch (IllegalArgumentException e) {
                logger.log("IllegalArgumentException while taking bitmap with remaining height: " + e.getMessage());
            }
        }

        // Each part is saved to the debug provider before it is stacked, and the parts are joined
        // in list order.
        Bitmap fullPageScreenshot = null;
        Bitmap firstPart = scrollParts.get(0);
        debugScreenshotsProvider.save(ImageUtils.bitmapToBytes(firstPart), "FULL_SCREENSHOT_PART_0");

        for (int i = 1; i < scrollParts.size(); ++i) {
            Bitmap part = scrollParts.get(i);
            debugScreenshotsProvider.save(ImageUtils.bitmapToBytes(part), "FULL_SCREENSHOT_PART_" + i);

            if (fullPageScreenshot == null) {
                fullPageScreenshot = stitchVertically(firstPart, part);
            } else {
                fullPageScreenshot = stitchVertically(fullPageScreenshot, part);
            }
        }
        // Returns the view to the top and reverses the behavior scroll, so the screen is left as
        // it was before capture.
        componentsProvider.scrollToTop(activity, scrollableView);
        if (setBehavior) {
            componentsProvider.scrollBehavior(activity, scrollableView, -behaviorOffset);
        }
        return fullPageScreenshot;
    }

    /**
     * The result takes bitmap1's width, and bitmap2 is drawn directly below it. Each call
     * allocates a new ARGB_8888 bitmap, so stitching n parts copies the growing image n-1 times.
     */
    private Bitmap stitchVertically(Bitmap bitmap1, Bitmap bitmap2) throws InterruptedException {
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight() + bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap1, 0f, 0f, null);
        canvas.drawBitmap(bitmap2, 0f, bitmap1.getHeight(), null);
        return resultBitmap;
    }

    private void disableScrollBars(final Activity activity, final View scrollableView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollableView.setVerticalScrollBarEnabled(false);
                scrollableView.setHorizontalScrollBarEnabled(false);
            }
        });
    }
}
