/*
 * Captures a full-page screenshot of the current activity by scrolling its scrollable view and
 * stitching the frames it captures. getImage finds the view to scroll, either the given scroll
 * root or one found by the components provider. If there is no such view, or its content fits, it
 * returns a single viewport capture. Otherwise it captures a header above the view, one slice per
 * scroll step, and a footer below the view, then stacks them into one bitmap and scrolls back to
 * the top. All the scrolling and capturing goes through the components provider.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.androidx.AndroidXComponentsProvider;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.core.debug.DebugScreenshotsProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FullPageScreenshotProvider implements ScreenshotProvider {

    private static final String TAG = "";
    private final Boolean mIncludeAllLayers;
    private final boolean mHideCaret;
    private final IComponentsProvider mComponentsProvider;
    private final Logger mLogger;
    private final DebugScreenshotsProvider debugScreenshotsProvider;
    /**
     * Rows repeated between neighbouring slices. They are subtracted from each scroll step and
     * skipped at the top of every slice after the first.
     */
    private final int mStitchOverlap;

    /**
     * Optional view to scroll. When null, the components provider searches the activity for one.
     */
    private final View scrollRootElement;
    private static final int defaultPartsNumber = 3;
    private static final int defaultDelayBetweenScrolls = 50;

    public FullPageScreenshotProvider(Boolean includeAllLayers, boolean hideCaret,
                                      IComponentsProvider componentsProvider,
                                      Logger logger, int stitchOverlap,
                                      DebugScreenshotsProvider debugScreenshotsProvider,
                                      View scrollRootElement) {

        mIncludeAllLayers = includeAllLayers;
        mHideCaret = hideCaret;
        mComponentsProvider = componentsProvider;
        mLogger = logger;
        mStitchOverlap = stitchOverlap;
        this.debugScreenshotsProvider = debugScreenshotsProvider;
        this.scrollRootElement = scrollRootElement;
    }

    /**
     * Gets a full page screenshot of the current Activity.
     *
     * @return The bytes of the screenshot.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public byte[] getImage() {
        // Any failure during capture, including an interrupted sleep, becomes a RuntimeException.
        // The original exception is only printed and is not attached as the cause.
        Activity activity = mComponentsProvider.getCurrentActivity();
        Bitmap bitmap;
        try {
            bitmap = getFullPageScreenshot(activity);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to capture screenshot.");
        }

        return ImageUtils.bitmapToBytes(bitmap);
    }

    private Bitmap getFullPageScreenshot(Activity activity) throws InterruptedException {
        final View scrollableView;

        // An explicitly given scroll root always takes precedence over the provider's search.
        if (scrollRootElement != null) {
            scrollableView = scrollRootElement;
        } else {
            scrollableView = mComponentsProvider.findScrollableView(activity);
        }

        if (scrollableView != null) {
            mLogger.log("Found scrollableView: " + scrollableView.getClass().getName() +
                    " | height: " + scrollableView.getHeight() +
                    " | visibility: " + scrollableView.getVisibility());
        }

        return getFullScreenshot(activity, scrollableView);
    }

    private Bitmap getFullScreenshot(Activity activity, View scrollableView) throws InterruptedException {
        // A missing view, or one not laid out yet (height 0), falls back to a single viewport
        // capture.
        if (scrollableView == null || scrollableView.getHeight() == 0) {
            mLogger.log("Scrollable view is not presented");
            return mComponentsProvider.captureViewportScreenshot(activity, false, true, mIncludeAllLayers, mHideCaret);
        }

        mLogger.log("Scrollable view instance of " + scrollableView.getClass().getSimpleName());
        ((AndroidXComponentsProvider)mComponentsProvider).mPageSize = scrollableView.getHeight()/defaultPartsNumber;
        ((AndroidXComponentsProvider)mComponentsProvider).mDelay = defaultDelayBetweenScrolls;

        return getFullScrollableRegion(activity, scrollableView);
    }

    /**
     * Stacks the second bitmap directly below the first, using the first one's width, in
     * ARGB_8888. Both inputs are recycled, so callers must not draw from them afterwards.
     */
    private Bitmap combineImages(Bitmap firstBitmap, Bitmap secondBitmap) {
        int width = firstBitmap.getWidth();
        int height = firstBitmap.getHeight() + secondBitmap.getHeight();
        int top = firstBitmap.getHeight();

        Bitmap combinedBitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(combinedBitmap);
        comboImage.drawBitmap(firstBitmap, 0f, 0f, null);
        comboImage.drawBitmap(secondBitmap, 0f, top, null);
        firstBitmap.recycle();
        secondBitmap.recycle();
        return combinedBitmap;
    }

    /**
     * Hides the scrollbars so they do not appear in the captured slices. The change is handed to
     * the UI thread with runOnUiThread.
     */
    private void disableScrollbar(Activity activity, final View scrollableView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollableView.setVerticalScrollBarEnabled(false);
                scrollableView.setHorizontalScrollBarEnabled(false);
            }
        });
    }

    private Bitmap getFullScrollableRegion(final Activity activity, final View scrollableView) throws InterruptedException {
        int maxScrollableHeight = mComponentsProvider.getFullScrollableHeight(activity, scrollableView);
        mLogger.log("Max scrollable height = " + maxScrollableHeight);
        mLogger.log("Scrollable view height = " + scrollableView.getHeight());

        // Stitching happens only when the content is taller than the view. Otherwise the viewport
        // capture at the end of the method is enough.
        if (scrollableView.getHeight() != 0 && maxScrollableHeight > scrollableView.getHeight()) {
            Bitmap result = null;
            // A positive offset scrolls the provider's behavior out of the way before capturing.
            // The view's recorded top is then moved up by the same amount, and the offset is
            // undone after stitching.
            int behaviorOffset = mComponentsProvider.getBehaviorOffset(activity, scrollableView);
            mLogger.log("BehaviorOffset = " + behaviorOffset);
            mLogger.log("Stitch overlap = " + mStitchOverlap);

            disableScrollbar(activity, scrollableView);

            // One step is the visible content height less the overlap. For example, a 1000 px view
            // with 25 px top and bottom padding and a 50 px overlap gives 1000 - 25 - 25 - 50 =
            // 900.
            int oneScrollStep = scrollableView.getHeight() - scrollableView.getPaddingBottom() - scrollableView.getPaddingTop() - mStitchOverlap;
            // The last step is the first whose slice reaches the bottom. E.g. (2500 - 50 - 1) / 900
            // = 2, so steps 0..2 capture three slices, and 1800 stops at step 1.
            int maxScrollSteps = (maxScrollableHeight - mStitchOverlap - 1) / oneScrollStep;

            mLogger.log("One scroll step = " + oneScrollStep);
            mLogger.log("maxScrollSteps = " + ((double) maxScrollableHeight / oneScrollStep));

            List<Bitmap> imagesList = new ArrayList<>();
            int[] location = new int[2];
            scrollableView.getLocationInWindow(location);
            mLogger.log("Scrollable view location [" + location[0] + ", " + location[1] + "]");
            mLogger.log("Scrollable view size [" + scrollableView.getWidth() + ", " + scrollableView.getHeight() + "]");

            boolean isReversed = mComponentsProvider.isReversed(scrollableView);
            mLogger.log("Is reversed content: " + isReversed);

            Bitmap headerBmp = null;
            // A header is captured only when the view starts below the status bar. Region takes
            // height before top, as in the slice capture, so the header spans from just under the
            // status bar down to the view's top.
            if (location[1] - mComponentsProvider.getStatusBarHeight(activity) > 0) {
                headerBmp = mComponentsProvider.captureFrame(activity, new Region(0, location[1] - mComponentsProvider.getStatusBarHeight(activity), mComponentsProvider.getStatusBarHeight(activity), 0), mHideCaret);
            }

            if (behaviorOffset > 0) {
                mComponentsProvider.scrollBehavior(activity, scrollableView, behaviorOffset);
                location[1] -= behaviorOffset;
                // Waits 250 ms after the behavior scroll before the first capture.
                Thread.sleep(250);
            }

            mLogger.verbose("Scrollable component: " + scrollableView);

            int scrollableHeight = scrollableView.getHeight();
            for (int step = 0; step <= maxScrollSteps; step++) {
                // The first slice keeps the top padding; later slices skip it and the overlap
                // rows, so content shown before a scroll is not repeated.
                int top = location[1] + (step != 0 ? scrollableView.getPaddingTop() + mStitchOverlap : 0);
                int height = scrollableHeight - scrollableView.getPaddingBottom() - (step != 0 ? scrollableView.getPaddingTop() + mStitchOverlap : 0);
                // The last slice holds only the remainder, anchored above the bottom padding (the
                // footer holds that), or at the top for reversed content. E.g. 2500 - 900 * 2 - 50
                // = 650 px; the scroll stops at the bottom, so for 1800 it is 1800 - 900 - 50 = 850.
                if (step == maxScrollSteps && maxScrollSteps != 0) {
                    height = maxScrollableHeight - oneScrollStep * step - mStitchOverlap;
                    top = isReversed ? location[1] : location[1] + scrollableHeight - scrollableView.getPaddingBottom() - height;
                }
                // A zero or negative height, e.g. from a too-large overlap, ends the capture loop
                // early.
                if (height <= 0) {
                    mLogger.verbose("height for scrollable must be > 0, please check stitchingOverlap property");
                    break;
                }

                Bitmap scrollableViewBitmap = mComponentsProvider.captureFrame(activity, new Region(0, height, top, 0), mHideCaret);
                imagesList.add(scrollableViewBitmap);

                // When no scrolling is needed, exactly one slice is captured and the view is never
                // scrolled.
                if (maxScrollSteps == 0) {
                    break;
                }

                // The provider scrolls by one step and is also passed the step index. The
                // following sleep lets the new position render before the next capture.
                mComponentsProvider.scroll(activity, scrollableView, oneScrollStep, step);
                Thread.sleep(250);
            }

            // If the screen height plus the bottom navigation bar equals the decor view's height,
            // the decor view covers the navigation bar. In that case only the screen height is
            // used, so the footer stops above the bar.
            int activityRealHeight = activity.getWindow().getDecorView().getHeight();
            if ((mComponentsProvider.getScreenHeight(activity) + mComponentsProvider.getBottomNavigationBarHeight(activity) -
                    activity.getWindow().getDecorView().getHeight()) == 0) {
                activityRealHeight = mComponentsProvider.getScreenHeight(activity);
            }

            Bitmap footerBmp = null;
            // The footer covers the space between the bottom edge of the view's content (above its
            // bottom padding) and the bottom of the window. When this is zero or negative, no
            // footer is captured.
            int remainingHeight = activityRealHeight - (location[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom());
            mLogger.log("Remaining height = " + remainingHeight);
            if (remainingHeight > 0) {
                try {
                    footerBmp = mComponentsProvider.captureFrame(activity,
                            new Region(0, remainingHeight, (location[1] + scrollableView.getHeight() - scrollableView.getPaddingBottom()), 0),
                            mHideCaret
                    );
                } catch (IllegalArgumentException ex) {
                    mLogger.log("IllegalArgumentException while taking bitmap with remaining height: " + ex.getMessage());
                }
            }

            if (isReversed) {
                // For reversed content the slices are stitched in the opposite order from the one
                // in which they were captured.
                Collections.reverse(imagesList);
            }

            Bitmap firstBitmap = imagesList.get(0);
            // Every part is also handed to the debug screenshots provider under its index before
            // being stitched.
            debugScreenshotsProvider.save(ImageUtils.bitmapToBytes(firstBitmap), "FULL_SCREENSHOT_PART_0");
            for (int i = 1; i < imagesList.size(); i++) {
                Bitmap secondBitmap = imagesList.get(i);
                debugScreenshotsProvider.save(ImageUtils.bitmapToBytes(secondBitmap), "FULL_SCREENSHOT_PART_" + i);
                if (result == null) {
                    result = combineImages(firstBitmap, secondBitmap);
                    firstBitmap.recycle();
                } else {
                    result = combineImages(result, secondBitmap);
                }
                secondBitmap.recycle();
            }
            // A single captured part is the whole scrollable content
            if (result == null) {
                result = firstBitmap;
            }
            imagesList.clear();

            // The header is stacked above the stitched slices and the footer below them.
            if (headerBmp != null) {
                if (result == null) {
                    result = headerBmp;
                } else {
                    result = combineImages(headerBmp, result);
                }
                headerBmp.recycle();
            }

            if (footerBmp != null) {
                if (result == null) {
                    result = footerBmp;
                } else {
                    result = combineImages(result, footerBmp);
                }
                footerBmp.recycle();
            }

            // Restores the view to the top and undoes the behavior offset, so the screen is left
            // as scrolled before the capture.
            mComponentsProvider.scrollToTop(activity, scrollableView);

            if (behaviorOffset > 0) {
                mComponentsProvider.scrollBehavior(activity, scrollableView, -behaviorOffset);
            }

            return result;
        }

        return mComponentsProvider.captureViewportScreenshot(activity, false, true, mIncludeAllLayers, mHideCaret);
    }
}
