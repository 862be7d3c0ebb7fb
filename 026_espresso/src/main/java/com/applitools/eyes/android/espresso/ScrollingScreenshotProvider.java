/*
 * Captures the current activity as one tall image by scrolling its scrollable view and stitching
 * the captured frames, then returns the image as bytes through ImageUtils. getImage hands the
 * activity to captureFullPage, which finds the scrollable view and passes it to
 * stitchScrollableView. With no view, a zero-height view or content that fits the view, one
 * viewport capture is returned. Otherwise frames are captured in order, each followed by a scroll
 * and a 500 ms pause, because every capture depends on the scroll position left by the previous
 * step. The frames are then joined with the strip above the view and the area below it, and the
 * view is scrolled back to the top.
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
import java.util.Collections;
import java.util.List;

class ScrollingScreenshotProvider implements ScreenshotProvider {

    /**
     * Both flags are only forwarded to the components provider's capture calls, which decide their
     * effect.
     */
    private boolean useStatusBar;
    private boolean cropToFrame;
    private IComponentsProvider components;
    private Logger logger;
    /**
     * Rows repeated between consecutive frames: they are subtracted from each scroll step and left
     * out of every frame after the first.
     */
    private int stitchOverlap;
    private DebugScreenshotsProvider debugScreenshotsProvider;

    public ScrollingScreenshotProvider(boolean useStatusBar, boolean cropToFrame, IComponentsProvider components,
                                       Logger logger, int stitchOverlap,
                                       DebugScreenshotsProvider debugScreenshotsProvider) {
        this.useStatusBar = useStatusBar;
        this.cropToFrame = cropToFrame;
        this.components = components;
        this.logger = logger;
        this.stitchOverlap = stitchOverlap;
        this.debugScreenshotsProvider = debugScreenshotsProvider;
    }

    /**
     * getImage declares no checked exceptions, so InterruptedException and IOException from
     * capturing are wrapped in a RuntimeException that keeps the cause.
     */
    @Override
    public byte[] getImage() {
        Activity activity = components.getCurrentActivity();
        Bitmap screenShot;
        try {
            screenShot = captureFullPage(activity);
        } catch (Exception e) {
            throw new RuntimeException("Unable to capture screenshot.", e);
        }
        return ImageUtils.bitmapToBytes(screenShot);
    }

    private Bitmap captureFullPage(final Activity activity) throws InterruptedException, IOException {
        // A null result is passed on unchanged, and stitchScrollableView then falls back to a
        // single viewport capture.
        View view = components.findScrollableView(activity);
        if (view != null) {
            logger.log("Found scrollableView: " + view.getClass().getName() + " | height: " + view.getHeight() + " " +
                    "| visibility: " + view.getVisibility());
        }
        return stitchScrollableView(activity, view);
    }

    private Bitmap stitchScrollableView(final Activity activity, final View scrollableView) throws InterruptedException,
            IOException {
        Bitmap stitchedBitmap = null;
        if (scrollableView == null || scrollableView.getHeight() == 0) {
            logger.log("Scrollable view is not presented");
            stitchedBitmap = components.captureViewportScreenshot(activity, false, true, useStatusBar, cropToFrame);
            return stitchedBitmap;
        }
        logger.log("Scrollable view instance of " + scrollableView.getClass().getSimpleName());
        View scrollView = scrollableView;
        int maxScrollableHeight = components.getFullScrollableHeight(activity, scrollView);
        logger.log("Max scrollable height = " + maxScrollableHeight);
        logger.log("Scrollable view height = " + scrollView.getHeight());
        // When the full content height is no larger than the view itself, scrolling would show
        // nothing new, so one viewport capture is returned.
        if (scrollView.getHeight() == 0 || maxScrollableHeight <= scrollView.getHeight()) {
            stitchedBitmap = components.captureViewportScreenshot(activity, false, true, useStatusBar, cropToFrame);
            return stitchedBitmap;
        }
        // This offset is removed from every frame and from the step, is scrolled through
        // separately near the end, and is undone before returning.
        int behaviorOffset = components.getBehaviorOffset(activity, scrollView);
        logger.log("BehaviorOffset = " + behaviorOffset);
        logger.log("Stitch overlap = " + stitchOverlap);
        boolean bottomScrollWasUsed = false;
        // Runs before the first capture so that scroll bars do not appear in the frames.
        disableScrollBars(activity, scrollView);
        // Each scroll moves by the view's inner height minus the overlap, so consecutive frames
        // share stitchOverlap rows.
        int stepVisibleHeight = scrollView.getHeight() - scrollView.getPaddingBottom() - scrollView.getPaddingTop() -
                behaviorOffset - stitchOverlap;
        // Dividing by a zero step throws ArithmeticException. Example: height 1000, no padding,
        // behaviorOffset 0, overlap 50 gives step 950, and (3000 - 50 - 1) / 950 gives
        // maxScrollSteps 3. The last step is the first whose frame reaches the bottom, so 2850
        // stops at step 2.
        int maxScrollSteps = (maxScrollableHeight - stitchOverlap - 1) / stepVisibleHeight;
        logger.log("One scroll step = " + stepVisibleHeight);
        logger.log("maxScrollSteps = " + (double) maxScrollableHeight / stepVisibleHeight);
        List<Bitmap> screenshotSteps = new ArrayList<>();
        int[] viewLocation = new int[2];
        scrollView.getLocationInWindow(viewLocation);
        logger.log("Scrollable view location [" + viewLocation[0] + ", " + viewLocation[1] + "]");
        logger.log("Scrollable view size [" + scrollView.getWidth() + ", " + scrollView.getHeight() + "]");
        boolean isReversedContent = components.isReversed(scrollView);
        logger.log("Is reversed content: " + isReversedContent);
        Bitmap statusBarBitmap = null;
        // If the view starts below the status bar, the strip between the status bar's bottom and
        // the view's top is captured once and later placed above all parts.
        if (viewLocation[1] - components.getStatusBarHeight(activity) > 0) {
            statusBarBitmap = components.captureFrame(activity, new Region(0,
                    viewLocation[1] - components.getStatusBarHeight(activity),
                    components.getStatusBarHeight(activity), 0), cropToFrame);
        }
        final int step = stepVisibleHeight;
        // Runs maxScrollSteps + 1 times, one capture per scroll position; with the earlier numbers
        // that is four frames.
        for (int counter = 0; counter <= maxScrollSteps; counter++) {
            Region frame;
            if (counter == 0) {
                // The first frame spans from the view's top in the window and includes its top
                // padding.
                frame = new Region(0, scrollView.getHeight() - scrollView.getPaddingBottom() - behaviorOffset,
                        viewLocation[1], 0);
            } else {
                // Later frames start below the top padding and the overlap, so with height 1000
                // and overlap 50 each one is 950 rows tall and repeats no content.
                frame = new Region(0, scrollView.getHeight() - scrollView.getPaddingBottom() -
                        (scrollView.getPaddingTop() + stitchOverlap) - behaviorOffset,
                        viewLocation[1] + scrollView.getPaddingTop() + stitchOverlap, 0);
            }
            Bitmap screenshotPart = components.captureFrame(activity, frame, cropToFrame);

            // The last part only keeps the content not already covered by the previous steps
            if (counter == maxScrollSteps && maxScrollSteps != 0) {
                // With the earlier numbers, 3000 - 950 * 3 - 50 = 100 rows remain. The frame is
                // 950 rows, so cutY is 850 and only the bottom 100 rows are kept, which gives 1000
                // + 950 + 950 + 100 = 3000 rows in total.
                int lastPartHeight = maxScrollableHeight - step * counter - stitchOverlap;
                if (lastPartHeight > 0) {
                    int cutY = screenshotPart.getHeight() - lastPartHeight;
                    // Reversed content grows from the bottom, so its new rows are at the top of
                    // the frame.
                    if (isReversedContent) {
                        screenshotPart = Bitmap.createBitmap(screenshotPart, 0, 0, screenshotPart.getWidth(),
                                lastPartHeight);
                    } else {
                        screenshotPart = Bitmap.createBitmap(screenshotPart, 0, cutY, screenshotPart.getWidth(),
                                lastPartHeight);
                    }
                }
            }

            screenshotSteps.add(screenshotPart);
            // The scroll also runs after the final capture, so the area below the view is captured
            // with the view at its end position.
            components.scroll(activity, scrollView, stepVisibleHeight, counter);
            // Just before the last capture, the behavior offset is scrolled out, and the flag
            // records that it must be scrolled back.
            if (counter == maxScrollSteps - 1 && behaviorOffset > 0) {
                components.scrollBehavior(activity, scrollView, behaviorOffset);
                bottomScrollWasUsed = true;
            }
            // Gives the scroll time to settle before the next frame is captured.
            Thread.sleep(500);
        }

        int screenHeight = activity.getWindow().getDecorView().getHeight();
        // When the decor view height equals the screen height plus the navigation bar height, the
        // screen height without the bar is used instead.
        int screenHeightWithoutNavigationBar = components.getScreenHeight(activity) + components.getBottomNavigationBarHeight(activity) - activity.getWindow().getDecorView().getHeight();
        if (screenHeightWithoutNavigationBar == 0) {
            screenHeight = components.getScreenHeight(activity);
        }
        Bitmap frameBitmap = null;
        // Height of whatever lies between the view's bottom, less its bottom padding, and the
        // bottom of the screen, such as a bottom bar, plus the behavior offset.
        int remainingHeight = screenHeight + behaviorOffset - (viewLocation[1] + scrollView.getHeight() -
                scrollView.getPaddingBottom());
        logger.log("Remaining height = " + remainingHeight);
        if (remainingHeight > 0) {
            // If the capture rejects this region, the bottom area is left out and stitching
            // continues.
            try {
                frameBitmap = components.captureFrame(activity, new Region(0, remainingHeight,
                        viewLocation[1] + scrollView.getHeight() - scrollView.getPaddingBottom() - behaviorOffset, 0),
                        cropToFrame);
            } catch (IllegalArgumentException e) {
                logger.log("IllegalArgumentException while taking bitmap with remaining height: " + e.getMessage());
            }
        }


        // Reversed content was captured from the last rows upward, so the list is flipped to put
        // the top first.
        if (isReversedContent) {
            Collections.reverse(screenshotSteps);
        }

        Bitmap image;
        // Parts are joined in list order, each one below the previous, and every part is also
        // saved for debugging under its index.
        image = screenshotSteps.get(0);
        debugScreenshotsProvider.save(ImageUtils.bitmapToBytes(image), "FULL_SCREENSHOT_PART_0");
        for (int i = 1; i < screenshotSteps.size(); ++i) {
            Bitmap bitmap = screenshotSteps.get(i);
            debugScreenshotsProvider.save(ImageUtils.bitmapToBytes(bitmap), "FULL_SCREENSHOT_PART_" + i);
            if (stitchedBitmap == null) {
                stitchedBitmap = joinBitmapsVertically(image, bitmap);
            } else {
                stitchedBitmap = joinBitmapsVertically(stitchedBitmap, bitmap);
            }
        }

        // The strip above the view goes on top of the joined parts.
        if (statusBarBitmap != null) {
            if (stitchedBitmap == null) {
                stitchedBitmap = statusBarBitmap;
            } else {
                stitchedBitmap = joinBitmapsVertically(statusBarBitmap, stitchedBitmap);
            }
        }
        // The area below the view goes at the very bottom.
        if (frameBitmap != null) {
            if (stitchedBitmap == null) {
                stitchedBitmap = frameBitmap;
            } else {
                stitchedBitmap = joinBitmapsVertically(stitchedBitmap, frameBitmap);
            }
        }

        // Puts the view back at the top and undoes the behavior scroll, so the screen is left
        // where capturing began.
        components.scrollToTop(activity, scrollView);
        if (bottomScrollWasUsed) {
            components.scrollBehavior(activity, scrollView, -behaviorOffset);
        }
        return stitchedBitmap;
    }

    private Bitmap joinBitmapsVertically(final Bitmap top, final Bitmap bottom) throws InterruptedException {
        // The result takes top's width. A wider bottom is clipped, and a narrower one leaves
        // transparent pixels.
        Bitmap result = Bitmap.createBitmap(top.getWidth(), top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        // Each call allocates a new bitmap and copies both inputs into it, so joining n parts
        // creates n - 1 bitmaps, each larger than the last.
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return result;
    }

    private void disableScrollBars(final Activity activity, final View scrollableView) {
        // View changes must run on the UI thread; when called from another thread, runOnUiThread
        // posts the change and returns without waiting for it.
        activity.runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                scrollableView.setVerticalScrollBarEnabled(false);
                scrollableView.setHorizontalScrollBarEnabled(false);
            }
        });
    }
}
