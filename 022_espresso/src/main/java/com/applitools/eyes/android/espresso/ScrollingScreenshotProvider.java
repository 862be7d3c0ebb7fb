/*
 * Builds one tall image of the current activity by scrolling its first ScrollView or
 * NestedScrollView one viewport at a time, stacking the captured pieces, and returns the result as
 * a base64 string. getImage gets the activity and encodes the result, captureScrollable gathers
 * the pieces in order (strip above the view, one capture per viewport, area below the view), and
 * joinBitmaps folds them together top to bottom. Capturing changes the view's scroll position and
 * turns off its scroll bars.
 */
package com.applitools.eyes.android.espresso;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.applitools.eyes.android.espresso.utils.ViewsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ScrollingScreenshotProvider implements ScreenshotProvider {

    @Override
    public String getImage() {
        final Activity activity = EspressoHelper.getCurrentActivity();
        final Bitmap screenshot;

        try {
            screenshot = captureScrollable(activity);
        } catch (Exception e) {
            throw new RuntimeException("Unable to capture screenshot.", e);
        }

        return ImageUtils.bitmapToString(screenshot);
    }

    private Bitmap captureScrollable(final Activity activity) throws InterruptedException, IOException {
        Bitmap fullScreenshot = null;
        View scrollable = findScrollableView(activity);

        if (scrollable == null) {
            return EspressoHelper.captureActivityBitmap(activity, false, true);
        }

        int contentHeight = 0;
        if (scrollable instanceof ScrollView) {
            // The first child's height is the full content height, which is larger than the view's
            // own height when the view can scroll.
            contentHeight = ((ScrollView) scrollable).getChildAt(0).getHeight();
        } else if (scrollable instanceof NestedScrollView) {
            contentHeight = ((NestedScrollView) scrollable).getChildAt(0).getHeight();
        }

        // Turned off so that scroll bars are not drawn into the captured pieces.
        scrollable.setVerticalScrollBarEnabled(false);
        scrollable.setHorizontalScrollBarEnabled(false);

        int viewableHeight = scrollable.getHeight();
        // Integer division counts full viewports: content 2300 in a 1000-pixel view gives 2, so
        // the loop captures three times. A view of height 0 throws ArithmeticException here, which
        // getImage wraps.
        int repeats = contentHeight / viewableHeight;

        final List<Bitmap> bitmaps = new ArrayList<>();

        // Capture status bar screenshot
        final int[] positions = new int[2];
        scrollable.getLocationOnScreen(positions);
        final Region statusBarRegion = new Region(
                0,
                positions[1] - EspressoHelper.getStatusBarHeight(activity),
                EspressoHelper.getStatusBarHeight(activity),
                0
        );
        // A view starting at or above the status bar bottom has no strip above it.
        if (statusBarRegion.getHeight() > 0) {
            bitmaps.add(EspressoHelper.captureRegionBitmap(activity, statusBarRegion));
        }

        // The captured screen region stays fixed over the view while the content moves under it,
        // and each capture is followed by a scroll of one viewport.
        for (int i = 0; i <= repeats; i++) {
            final Region region = new Region(
                    0,
                    scrollable.getHeight(),
                    positions[1],
                    0
            );

            Bitmap screenshot = EspressoHelper.captureRegionBitmap(activity, region);
            if (i == repeats && repeats != 0) {
                // The view cannot scroll past its end, so the remaining rows sit at the bottom of
                // the last capture. Example: length 500 crops from y = 500. Content shorter than
                // the view fits the one capture, which is kept whole.
                int length = contentHeight - viewableHeight * i;
                // Nothing is left when the content height is an exact multiple of the viewport
                // height, so no last piece is added.
                if (length <= 0) {
                    break;
                }
                screenshot = Bitmap.createBitmap(screenshot, 0, viewableHeight - length, screenshot.getWidth(), length);
            }
            bitmaps.add(screenshot);
            scrollable.scrollTo(scrollable.getScrollX(), viewableHeight * (i + 1));
        }

        // This is the space between the view's bottom edge and the bottom of the window; a window
        // of 2000 with the view at top 200 and height 1500 leaves a 300-pixel footer.
        final int footerHeight = EspressoHelper.getWindowHeight(activity) - (positions[1] + scrollable.getHeight());

        if (footerHeight > 0) {
            final Region footerRegion = new Region(
                    0,
                    footerHeight,
                    positions[1] + scrollable.getHeight(),
                    0
            );
            bitmaps.add(EspressoHelper.captureRegionBitmap(activity, footerRegion));
        }

        // The first piece is the status strip when one was captured, and otherwise the first
        // viewport.
        final Bitmap topPart = bitmaps.get(0);
        for (int i = 1; i < bitmaps.size(); i++) {
            final Bitmap toBeJoined = bitmaps.get(i);
            if (fullScreenshot == null) {
                fullScreenshot = joinBitmaps(topPart, toBeJoined);
            } else {
                fullScreenshot = joinBitmaps(fullScreenshot, toBeJoined);
            }
        }

        // Without the strip there may be only one piece, which is then the whole image.
        return fullScreenshot != null ? fullScreenshot : topPart;
    }

    /**
     * Searches the first child of the content frame; ViewsUtils keeps the last matching view its
     * traversal reaches, or null when none matches.
     */
    private View findScrollableView(Activity activity) {
        final ViewGroup contentContainer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        final List scrollables = new ArrayList<>();
        scrollables.add(ScrollView.class);
        scrollables.add(NestedScrollView.class);

        return ViewsUtils.find(contentContainer, scrollables);
    }

    /**
     * The result takes the top bitmap's width, and the bottom one is drawn starting at the top's
     * height, so wider bottom pieces are clipped. Each join sleeps 200 ms, so joining n pieces
     * adds about 200 × (n − 1) ms.
     */
    private Bitmap joinBitmaps(Bitmap top, Bitmap bottom) throws InterruptedException {
        final int width = top.getWidth();
        final int height = top.getHeight() + bottom.getHeight();

        final Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(combined);

        canvas.drawBitmap(top, 0f, 0f, null);
        canvas.drawBitmap(bottom, 0f, top.getHeight(), null);

        Thread.sleep(200);

        return combined;
    }
}
