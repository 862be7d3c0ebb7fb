/*
 * Builds a full-length screenshot of the current activity by capturing its scrollable view frame
 * by frame while scrolling, then stitching the frames vertically. When no scrollable view is
 * found, it has zero height, or its content fits, a single viewport screenshot is taken instead.
 * Otherwise an optional header strip above the view, one frame per scroll step and an optional
 * footer below the view are captured, stitched top to bottom, and the view is scrolled back to the
 * top. Every capture and scroll goes through IComponentsProvider, and capture failures surface
 * from getImage as RuntimeException.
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

class ScrollingScreenshotProvider implements ScreenshotProvider {

    private boolean hideStatusBar;
    private boolean hideNavigationBar;
    private IComponentsProvider componentsProvider;
    private Logger logger;
    /**
     * Pixels each frame after the first skips at its top beyond the top padding; each scroll step
     * is shortened by the same amount.
     */
    private int stitchOverlap;

    public ScrollingScreenshotProvider(boolean hideStatusBar, boolean hideNavigationBar,
                                       IComponentsProvider componentsProvider, Logger logger,
                                       int stitchOverlap) {
        this.hideStatusBar = hideStatusBar;
        this.hideNavigationBar = hideNavigationBar;
        this.componentsProvider = componentsProvider;
        this.logger = logger;
        this.stitchOverlap = stitchOverlap;
    }

    @Override
    public byte[] getImage() {
        Activity activity = componentsProvider.getCurrentActivity();
        Bitmap scrollingScreenshot;

        try {
            scrollingScreenshot = captureScrollable(activity);
        } catch (Exception e) {
            // Checked and unchecked failures alike are wrapped, keeping the cause.
            throw new RuntimeException("Unable to capture screenshot.", e);
        }
        return ImageUtils.bitmapToBytes(scrollingScreenshot);
    }

    private Bitmap captureScrollable(Activity activity) throws InterruptedException, IOException {
        View scrollableView = componentsProvider.findScrollableView(activity);
        if (scrollableView != null) {
            logger.log("Found scrollableView: " + scrollableView.getClass().getName() +
                    " | height: " + scrollableView.getHeight() + " | visibility: "
                    + scrollableView.getVisibility());
        }
        return captureScrollableView(activity, scrollableView);
    }

    private Bitmap captureScrollableView(Activity
                                                 activity,
                                         View scrollableView)
            throws InterruptedException, IOException {
        Bitmap imageView2 = null;
        if (scrollableView != null && scrollableView.getHeight() != 0) {
            logger.log("Scrollable view instance of " + scrollableView.getClass().getSimpleName());
            int maxScrollHeight = componentsProvider.getFullScrollableHeight(activity, scrollableView);
            logger.log("Max scrollable height = " + maxScrollHeight);
            logger.log("Scrollable view height = " + scrollableView.getHeight());
            // Content no taller than the view needs no scrolling, so one viewport capture is
            // returned.
            if (scrollableView.getHeight() == 0 || maxScrollHeight <= scrollableView.getHeight()) {
                return componentsProvider.captureViewportScreenshot(activity, false, true, hideStatusBar, hideNavigationBar);
            }
            int behaviorOffset = componentsProvider.getBehaviorOffset(activity, scrollableView);
            logger.log("BehaviorOffset = " + behaviorOffset);
            logger.log("Stitch overlap = " + stitchOverlap);
            boolean isScrolled = false;
            // Scroll bars are turned off so they are not drawn into the captured frames.
            scrollableView.setVerticalScrollBarEnabled(false);
            scrollableView.setHorizontalScrollBarEnabled(false);
            // One step is the visible content height less both paddings, the behavior offset and
            // the overlap: a 1000-pixel view with no padding or offset and an overlap of 50 gives
            // 950.
            int scrollByHeightSize = scrollableView.getHeight() - scrollableView.getPaddingBottom() - scrollableView.getPaddingTop() - behaviorOffset - stitchOverlap;
            // Integer division: (3000 - 50 - 1) / 950 gives 3, and the loop then captures frames 0
            // to 3. The last step is the first whose frame reaches the bottom, so 2850 stops at
            // step 2. The double below is only logged.
            int maxScrollSteps = (maxScrollHeight - stitchOverlap - 1) / scrollByHeightSize;
            double maxScrollStepsExact = ((double)maxScrollHeight / scrollByHeightSize);
            logger.log("One scroll step = " + scrollByHeightSize);
            logger.log("maxScrollSteps = " + maxScrollStepsExact);
            List<Bitmap> imageViewsList = new ArrayList();
            int[] scrollableViewLocation = new int[2];
            scrollableView.getLocationInWindow(scrollableViewLocation);
            logger.log("Scrollable view location [" + scrollableViewLocation[0] + ", " + scrollableViewLocation[1] + "]");
            logger.log("Scrollable view size [" + scrollableView.getWidth() + ", " + scrollableView.getHeight() + "]");
            // When the view starts below the status bar, the strip above it is captured first so
            // it heads the stitched image.
            if ((scrollableViewLocation[1] - componentsProvider.getStatusBarHeight(activity)) > 0) {
                imageViewsList.add(componentsProvider.captureFrame(activity, new Region(0, scrollableViewLocation[1] - componentsProvider.getStatusBarHeight(activity), componentsProvider.getStatusBarHeight(activity), 0), hideNavigationBar));
            }
            Bitmap bitmap;
            for(int i = 0; i <= maxScrollSteps; i++) {
                // Region arguments follow the order width, height, top, left, the order
                // IgnoreRegionBySelector fills from view size and location. Frame 0 starts at the
                // view's top; later frames start padding plus overlap lower and are one step tall,
                // so after a full scroll each begins where the previous ended: with a step of 950,
                // frame 0 covers content 0 to 1000, and frame 1, taken 50 pixels down after
                // scrolling 950, starts at content 1000.
                bitmap = componentsProvider.captureFrame(activity, new Region(0, scrollableView.getHeight() - scrollableView.getPaddingBottom() - (i != 0 ? scrollableView.getPaddingTop() + stitchOverlap : 0) - behaviorOffset, scrollableViewLocation[1] + (i != 0 ? scrollableView.getPaddingTop()  + stitchOverlap: 0), 0), hideNavigationBar);
                if(i == maxScrollSteps && maxScrollSteps != 0) {
                    // The last scroll moves less than a full step when the content ends, so only
                    // the rows not yet captured are kept: content 3000, step 950 and overlap 50
                    // give 3000 - 2850 - 50 = 100 bottom rows at step 3.
                    int button_bottom_shift = maxScrollHeight - scrollByHeightSize * i - stitchOverlap;
                    if(button_bottom_shift > 0) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - button_bottom_shift, bitmap.getWidth(), button_bottom_shift);
                    }
                }
                imageViewsList.add(bitmap);
                // Scrolling follows every capture, including the last; scrollToTop resets the
                // position afterwards.
                componentsProvider.scroll(activity, scrollableView, scrollByHeightSize, i);
                // Just before the final step the behavior offset is scrolled as well, and
                // isScrolled records it so it is reversed at the end.
                if (i == maxScrollSteps - 1 && behaviorOffset > 0) {
                    componentsProvider.scrollBehavior(activity, scrollableView, behaviorOffset);
                    isScrolled = true;
                }
                Thread.sleep(500L);
            }
            int bottomBarEnds = activity.getWindow().getDecorView().getHeight();
            // If screen height plus bottom navigation bar height equals the decor view height, the
            // footer ends at the screen height instead, leaving the navigation bar out.
            if(componentsProvider.getScreenHeight(activity) + componentsProvider.getBottomNavigationBarHeight(activity) - activity.getWindow().getDecorView().getHeight() == 0){
                bottomBarEnds = componentsProvider.getScreenHeight(activity);
            }
            // Footer height is the space from the bottom of the view's content area to
            // bottomBarEnds, widened by the behavior offset.
            int remainingHeight = bottomBarEnds + behaviorOffset - (scrollableViewLocation[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom());
            logger.log("Remaining height = " + remainingHeight);
            if (remainingHeight > 0) {
                try {
                    Bitmap remainingBitmap = componentsProvider.captureFrame(activity, new Region(0, remainingHeight, scrollableViewLocation[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom() - behaviorOffset, 0), hideNavigationBar);
                    imageViewsList.add(remainingBitmap);
                }
                catch (IllegalArgumentException e) {
                    // A rejected footer region is logged and skipped, so the stitched image just
                    // lacks the footer.
                    logger.log("IllegalArgumentException while taking bitmap with remaining height: " + e.getMessage());
                }
            }
            Bitmap imageView1 = imageViewsList.get(0);
            // Frames are appended in list order, so header, scroll frames and footer land top to
            // bottom, with imageView2 holding the running result.
            for(int i = 1; i < imageViewsList.size(); i++){
                Bitmap nextImage = imageViewsList.get(i);
                if (imageView2 == null) {
                    imageView2 = stitchVertically(imageView1, nextImage);
                } else {
                    imageView2 = stitchVertically(imageView2, nextImage);
                }
            }
            // Scrolls the view back to the top and reverses the behavior scroll made before the
            // final step.
            componentsProvider.scrollToTop(activity, scrollableView);
            if (isScrolled) {
                componentsProvider.scrollBehavior(activity, scrollableView, -behaviorOffset);
            }
        }
        else {
            logger.log("Scrollable view is not presented");
            return componentsProvider.captureViewportScreenshot(activity, false, true, hideStatusBar, hideNavigationBar);
        }
        return imageView2;
    }


    private Bitmap stitchVertically(Bitmap first, Bitmap second)
            throws InterruptedException {
        // Width comes from the first image and height is the sum, so a wider second image is
        // clipped on the right.
        Bitmap image = Bitmap.createBitmap(first.getWidth(), (first.getHeight() + second.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(first, 0f, 0f, null);
        canvas.drawBitmap(second, 0f, first.getHeight(), null);
        return image;
    }

}
