/*
 * Builds one tall screenshot of the current activity by scrolling its scrollable view and
 * stitching the frames together. getImage asks the components provider for the activity,
 * captureScrollableScreenshot looks up the scrollable view, and captureScrollableView either takes
 * a single viewport shot or captures the strip above the view, one frame per scroll step, and the
 * strip below. Those pieces are joined top to bottom with joinBitmapsVertically. The view is
 * scrolled back to the top, and any behavior scroll undone, before the bitmap is turned into
 * bytes.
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
import com.applitools.eyes.android.espresso.utils.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ScrollableScreenshotProvider implements ScreenshotProvider {

    /**
     * Set once in the constructor; the strict flag reaches only viewport captures, while the safe
     * flag is passed to every viewport and frame capture.
     */
    private boolean useStrictCapture;
    private boolean useSafeCapture;

    private IComponentsProvider componentsProvider;
    private Logger logger;

    public ScrollableScreenshotProvider(boolean useStrictCapture, boolean useSafeCapture, IComponentsProvider componentsProvider, Logger logger) {
        this.useStrictCapture = useStrictCapture;
        this.useSafeCapture = useSafeCapture;
        this.componentsProvider = componentsProvider;
        this.logger = logger;
    }

    /**
     * Any failure while capturing, including an interrupted pause, is rethrown as a
     * RuntimeException with the cause attached.
     */
    @Override
    public byte[] getImage() {
        final Activity activity = componentsProvider.getCurrentActivity();
        Bitmap resultBitmap;
        try {
            resultBitmap = captureScrollableScreenshot(activity);
        } catch (Exception e) {
            throw new RuntimeException("Unable to capture screenshot.", e);
        }
        return ImageUtils.bitmapToBytes(resultBitmap);
    }

    private Bitmap captureScrollableScreenshot(Activity activity) throws InterruptedException, IOException {
        // A null view is allowed here; it is logged only when present, and the fallback in
        // captureScrollableView handles it.
        View scrollableView = componentsProvider.findScrollableView(activity);

        if (scrollableView != null) {
            logger.log("Found scrollableView: " + scrollableView.getClass().getName() +
                    " | height: " + scrollableView.getHeight() + " | visibility: " + scrollableView.getVisibility());
        }

        return captureScrollableView(activity, scrollableView);
    }

    /**
     * Falls back to a single viewport shot when there is no view, the view has zero height, or its
     * full content fits within its own height; otherwise it scrolls and stitches.
     */
    private Bitmap captureScrollableView(Activity activity, View scrollableView) throws InterruptedException, IOException {
        Bitmap result = null;
        if (scrollableView == null || scrollableView.getHeight() == 0) {
            logger.log("Scrollable view is not presented");
            result = componentsProvider.captureViewportScreenshot(activity, false, true,
                    useStrictCapture, useSafeCapture, logger);
        } else {
            logger.log("Scrollable view instance of " + scrollableView.getClass().getSimpleName());
            final int verticalScrollableLength = componentsProvider.getFullScrollableHeight(activity, scrollableView);
            Thread.sleep(500);
            logger.log("Max scrollable height = " + verticalScrollableLength);
            logger.log("Scrollable view height = " + scrollableView.getHeight());
            // Content that fits, for example 900 px of content in a 1000 px view, needs no
            // scrolling, so one viewport shot is enough.
            if (scrollableView.getHeight() == 0 || verticalScrollableLength <= scrollableView.getHeight()) {
                result = componentsProvider.captureViewportScreenshot(activity, false, true,
                        useStrictCapture, useSafeCapture, logger);
            } else {
                int behaviorOffset = componentsProvider.getBehaviorOffset(activity, scrollableView);
                // Scroll bars are turned off before any frame is captured and are not turned back
                // on afterwards.
                scrollableView.setVerticalScrollBarEnabled(false);
                scrollableView.setHorizontalScrollBarEnabled(false);
                // Example: a height of 1000 with bottom padding 20, top padding 30 and a behavior
                // offset of 50 gives a step of 900.
                int oneScrollStep = scrollableView.getHeight() - scrollableView.getPaddingBottom()
                        - scrollableView.getPaddingTop() - behaviorOffset;
                // Integer division: 2500 px of content with a 900 px step gives 2, so the loop
                // runs steps 0, 1 and 2, and the last step covers the 700 px remainder.
                int maxScrollSteps = verticalScrollableLength / oneScrollStep;

                logger.log("One scroll step = " + oneScrollStep);
                logger.log("maxScrollSteps = " + (double)verticalScrollableLength/oneScrollStep);

                List<Bitmap> bitmaps = new ArrayList<>();

                int[] location = new int[2];
                scrollableView.getLocationInWindow(location);

                logger.log("Scrollable view location [" + location[0] + ", " + location[1] + "]");
                logger.log("Scrollable view size [" + scrollableView.getWidth() + ", " + scrollableView.getHeight() + "]");

                // Save the status bar image
                if (location[1] - componentsProvider.getStatusBarHeight(activity) > 0) {
                    // The strip is sized from the view's window top and the status bar height. It
                    // is captured only when the view starts below the status bar, and it becomes
                    // the top of the stitched image.
                    Region statusBarRect = new Region(0, location[1] - componentsProvider.getStatusBarHeight(activity), componentsProvider.getStatusBarHeight(activity), 0);
                    Bitmap statusBarBitmap = componentsProvider.captureFrame(activity, statusBarRect, useSafeCapture, logger);
                    bitmaps.add(statusBarBitmap);
                }

                boolean isBehaviorScrolled = false;
                for (int step = 0; step <= maxScrollSteps; step++) {
                    // Save the visible bitmap
                    Region region = new Region(0, scrollableView.getHeight() - scrollableView.getPaddingBottom()
                            - ( (step != 0) ? scrollableView.getPaddingTop() : 0)
                            - behaviorOffset, location[1] + ( (step != 0) ? scrollableView.getPaddingTop() : 0), 0);
                    // Frame height equals the step, except on step 0, where the top padding is
                    // kept and the frame starts at the view's top rather than below its padding.
                    Bitmap scrollablePartBitmap = componentsProvider.captureFrame(activity, region, useSafeCapture, logger);

                    if (step == maxScrollSteps && maxScrollSteps != 0) {
                        final int remainingScrollableLength = verticalScrollableLength - (oneScrollStep * step);
                        // Nothing is left when the length is an exact multiple of the step, so no
                        // last piece is added.
                        if (remainingScrollableLength <= 0) {
                            break;
                        }
                        // Keeps only the bottom remainder of the last frame: with a 900 px step
                        // and 700 px left, rows 200 to 899 are kept.
                        scrollablePartBitmap = Bitmap.createBitmap(scrollablePartBitmap, 0,
                                oneScrollStep - remainingScrollableLength, scrollablePartBitmap.getWidth(), remainingScrollableLength);
                    }
                    bitmaps.add(scrollablePartBitmap);

                    // Scroll the scrollable view by one screen
                    componentsProvider.scroll(activity, scrollableView, oneScrollStep, step);

                    // On the second-to-last step a positive behavior offset is also scrolled away,
                    // and the flag records this so it can be reversed at the end.
                    if (step == maxScrollSteps - 1 && behaviorOffset > 0) {
                        isBehaviorScrolled = true;
                        componentsProvider.scrollBehavior(scrollableView, behaviorOffset);
                    }

                    // Each iteration ends with a 500 ms pause, so the next capture happens only
                    // after that delay following the scroll.
                    Thread.sleep(500);
                }

                final int decorViewHeight = activity.getWindow().getDecorView().getHeight();

                int remainingHeight = decorViewHeight;
                // Uses the screen height instead of the decor height when the screen height plus
                // the navigation bar height equals the decor height.
                if (componentsProvider.getScreenHeight(activity) + componentsProvider.getBottomNavigationBarHeight(activity) - activity.getWindow().getDecorView().getHeight() == 0) {
                    remainingHeight = componentsProvider.getScreenHeight(activity);
                }

                // Subtracts the bottom of the view's content area, adjusted by the behavior
                // offset, leaving the height below the view. Example: a 2000 px window, view top
                // 200, height 1000, bottom padding 0 and offset 0 gives 800.
                remainingHeight += behaviorOffset - (location[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom());

                logger.log("Remaining height = " + remainingHeight);

                if (remainingHeight > 0) {
                    try {
                        Bitmap remainingPartBitmap = componentsProvider.captureFrame(activity, new Region(0, remainingHeight,
                                location[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom() - behaviorOffset, 0), useSafeCapture, logger);
                        bitmaps.add(remainingPartBitmap);
                    } catch (IllegalArgumentException e) {
                        logger.log("IllegalArgumentException while taking bitmap with remaining height: " + e.getMessage());
                    }
                }

                // Folds the list starting from its first piece, joining each next piece under the
                // running result so the pieces appear in capture order.
                Bitmap prevBitmap = null;
                Bitmap currentBitmap = bitmaps.get(0);
                for (int bitmapIndex = 1; bitmapIndex < bitmaps.size(); bitmapIndex++) {
                    Bitmap nextBitmap = bitmaps.get(bitmapIndex);
                    if (prevBitmap == null) {
                        prevBitmap = joinBitmapsVertically(currentBitmap, nextBitmap);
                    } else {
                        prevBitmap = joinBitmapsVertically(prevBitmap, nextBitmap);
                    }
                }
                result = prevBitmap;

                // Restores the view after stitching: it scrolls back to the top, then reverses the
                // behavior scroll only if one was applied.
                componentsProvider.scrollToTop(activity, scrollableView);
                if (isBehaviorScrolled) {
                    componentsProvider.scrollBehavior(scrollableView, -behaviorOffset);
                }
            }
        }
        return result;
    }

    private Bitmap joinBitmapsVertically(Bitmap top, Bitmap bottom) throws InterruptedException {
        // The result takes the top bitmap's width, so a wider bottom piece is clipped at the
        // right; the height is the sum of both heights.
        Bitmap resultBitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        // Each join pauses 200 ms, so stitching n pieces adds (n - 1) × 200 ms.
        Thread.sleep(200);
        return resultBitmap;
    }
}
