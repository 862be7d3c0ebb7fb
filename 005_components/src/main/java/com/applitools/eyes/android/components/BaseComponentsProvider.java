/*
 * Captures Android screen content as bitmaps: the activity viewport, single views, and scrollable
 * views built from several frames stacked together. The viewport comes either from PixelCopy of
 * the window (API 26 and up with the PIXEL_COPY_SCREENSHOT feature) or from drawing the decor view
 * on the UI thread. Dialog and popup layers are laid over a darkened copy, and then the status and
 * app bar rows are cut off. Without PixelCopy, TextureView and player SurfaceView frames are
 * fetched on their own and painted over the result at matching coordinates. Work that must run on
 * the UI thread is handed over with runOnUiThread, and the calling thread waits on a
 * CountDownLatch or polls a flag up to a timeout.
 */
package com.applitools.eyes.android.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared base for component providers that holds all of the capture logic. The Google Maps repaint
 * pass is left abstract.
 */
public abstract class BaseComponentsProvider implements IComponentsProvider {

    private static final String TAG = BaseComponentsProvider.class.getSimpleName();

    /**
     * Time limit in milliseconds (60 s) for the ListView and GridView height calculations on the
     * UI thread. When it runs out, the height gathered so far is returned.
     */
    protected static final int SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT = 60 * 1000;
    /**
     * Time limit in milliseconds (30 s) used here when waiting for a player's SurfaceView to
     * become ready and for its PixelCopy to finish.
     */
    public static final int DEFAULT_MATCH_TIME = 30 * 1000;

    /**
     * Optional. log and verbose do nothing while it is null, so capturing works before setLogger
     * is called.
     */
    protected Logger mLogger;

    /**
     * Filled by setFeatures. The only entry read here is PIXEL_COPY_SCREENSHOT, which selects the
     * PixelCopy viewport path on API 26 and up and turns off the later repaint passes.
     */
    private List<Feature> mFeatures = new ArrayList<>();

    @Override
    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    /**
     * Blocks a background caller until a runnable posted to the decor view has run on the UI
     * thread, so work queued before it has been handled. It spins without sleeping and gives up
     * after 10000 ms with a log message, returning either way.
     */
    private void waitWhileViewIsReady(View decorView) {
        // On the main thread the posted runnable cannot run while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        // AtomicBoolean makes the write done on the UI thread visible to this polling thread.
        final AtomicBoolean isReady = new AtomicBoolean(false);
        decorView.post(new Runnable() {
            @Override
            public void run() {
                isReady.set(true);
            }
        });
        long startTime = System.currentTimeMillis();
        while (!isReady.get()) {
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > 10000) {
                log("Decor View do not located on the screen yet");
                break;
            }
        }
    }

    /**
     * Returns the activity window's decor view after the readiness wait. Every capture method
     * below goes through this, so a background caller may pause up to 10 s here.
     */
    @Override
    public View getDecorView(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        waitWhileViewIsReady(decorView);
        return decorView;
    }

    /**
     * Compares the size apps may use with the physical size to find the navigation bar. Example:
     * usable 1080x1794 and real 1080x1920 have equal widths, so the bar is at the bottom and 1920
     * - 1794 = 126 is returned.
     */
    @Override
    public int getBottomNavigationBarHeight(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right, so none at the bottom
        if (appUsableSize.x < realScreenSize.x) {
            return 0;
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            // The Point is built only to read its y, which is the height difference.
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y;
        }

        // navigation bar is not present
        return new Point().y;
    }

    /**
     * Display size without system decorations such as the navigation bar, as reported by
     * Display.getSize.
     */
    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Full physical display size including system bars. Below API 17 the getRawWidth and
     * getRawHeight methods are called by reflection. If that fails, the point stays 0x0, which
     * getBottomNavigationBarHeight reads as no bar and answers 0.
     */
    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
                //ignore
            } catch (InvocationTargetException e) {
                //ignore
            } catch (NoSuchMethodException e) {
                //ignore
            }
        }
        return size;
    }

    /**
     * On API 24 and up, except for a popup decor view, the activity is taken from the context of
     * the android.R.id.content child, and the result may be null. On the other branch a null
     * result throws IllegalStateException.
     */
    protected Activity getActivityFromViewContext(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !view.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")) {

            View content = view.findViewById(android.R.id.content);
            return scanForActivity(content.getContext());

        } else {

            Activity activity = scanForActivity(view.getContext());
            if (activity == null) {
                throw new IllegalStateException("Could not get activity!");
            }

            return activity;
        }
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until it reaches an Activity.
     * Returns null for a null context or when the chain ends in a context that is neither an
     * Activity nor a wrapper.
     */
    @Override
    public Activity scanForActivity(Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Takes the top of the window's visible display frame as the status bar height. Returns 0
     * instead when the decor view height is not exactly the screen height plus the bottom
     * navigation bar, which is treated as a full-screen layout.
     */
    @Override
    public int getStatusBarHeight(Context context) {
        Rect rectangle = new Rect();
        Window window = ((Activity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        // We check if full screen is used
        if (context instanceof Activity) {
            int bottomNavigationBarHeight = getBottomNavigationBarHeight(context);
            int screenHeight = getScreenHeight((Activity) context);
            int decorViewHeight = ((Activity) context).getWindow().getDecorView().getHeight();
            // Example: decor 1920, navigation bar 126 and screen 1794 give a difference of 0, so
            // the frame top (for instance 63) is kept. A decor height of 1794 gives -126, so 0 is
            // returned.
            int heightDifference = decorViewHeight - bottomNavigationBarHeight - screenHeight;
            if (heightDifference != 0) {
                statusBarHeight = 0;
            }
        }

        return statusBarHeight;
    }

    /**
     * Height in pixels from the display metrics that ComponentsUtils returns for the activity. The
     * viewport crop below uses it as the height to keep.
     */
    @Override
    public int getScreenHeight(Activity activity) {
        return ComponentsUtils.getDisplayMetrics(activity).heightPixels;
    }

    @Override
    public Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar,
                                            boolean withActionBar, boolean includeAllLayers,
                                            boolean hideCaret) {
        // Starts from the full decor-view capture. All overlays below work in these window
        // coordinates, before any rows are cut.
        Bitmap returnedBitmap = getViewPortScreenshot(activity, hideCaret);
        // Lays the dialog and the popup, when present, each over its own darkened copy of the
        // image so far. Each sits at its screen position moved by its padding, because
        // getDialogBitmap crops the padding away.
        if (includeAllLayers) {
            View dialogView = getDialogView();
            if (dialogView != null) {
                if (hideCaret) disableCursors(dialogView);
                int[] dialogLocations = new int[2];
                dialogView.getLocationOnScreen(dialogLocations);
                Bitmap darkenedBackground = getDarkenedBackground(
                        returnedBitmap.getWidth(),
                        returnedBitmap.getHeight());
                // overlay returns a new bitmap, so returnedBitmap is replaced each time rather
                // than drawn into.
                returnedBitmap = overlay(returnedBitmap, darkenedBackground, 0, 0);
                Bitmap dialogBitmap = getDialogBitmap(dialogView);
                returnedBitmap = overlay(returnedBitmap, dialogBitmap,
                        dialogLocations[0] + dialogView.getPaddingLeft(),
                        dialogLocations[1] + dialogView.getPaddingTop());
            }

            // Unlike the dialog branch, carets are not hidden in advance here. getDialogBitmap
            // still captures with hideCaret set to true.
            View popupView = getPopupView();
            if (popupView != null) {
                int[] popupLocations = new int[2];
                popupView.getLocationOnScreen(popupLocations);
                Bitmap darkenedBackground = getDarkenedBackground(
                        returnedBitmap.getWidth(),
                        returnedBitmap.getHeight());
                returnedBitmap = overlay(returnedBitmap, darkenedBackground, 0, 0);
                Bitmap popupBitmap = getDialogBitmap(popupView);
                returnedBitmap = overlay(returnedBitmap, popupBitmap,
                        popupLocations[0] + popupView.getPaddingLeft(),
                        popupLocations[1] + popupView.getPaddingTop());
            }
        }

        Bitmap bitmapAfterCut;
        int screenHeight = getScreenHeight(activity);
        // Keeping the status bar copies the top screenHeight rows. This needs screenHeight to be
        // no taller than the capture, since createBitmap rejects a rectangle past the source
        // edges.
        if (withStatusBar) {
            bitmapAfterCut = Bitmap.createBitmap(
                    returnedBitmap,
                    0,
                    0,
                    returnedBitmap.getWidth(),
                    screenHeight);
        } else {
            // Rows above the app's content are cut off: the status bar always, and the application
            // bar too unless withActionBar. The overlay code below subtracts the same amounts so it
            // lands in the same coordinates.
            int offset = getStatusBarHeight(activity);
            if (!withActionBar) {
                offset += getApplicationBarHeight(activity);
            }
            // Example: screenHeight 1794, status bar 63 and app bar 147 give offset 210 and height
            // 1584.
            int height = screenHeight - offset;
            // On API 21 and up, when the navigation bar background view is found, the height is
            // taken from the real screen instead. Real height 1920, offset 210 and a 126 bar give
            // 1584 as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View navigationBarBackground = findView(android.R.id.navigationBarBackground);
                if (navigationBarBackground != null) {
                    Point point = getRealScreenSize(activity);
                    int navigationBarHeight = navigationBarBackground.getHeight();
                    height = point.y - offset - navigationBarHeight;
                }
            }
            // When the computed height exceeds the capture, the whole capture is copied from row 0
            // and the offset is not applied.
            if (height <= returnedBitmap.getHeight()) {
                bitmapAfterCut = Bitmap.createBitmap(
                        returnedBitmap,
                        0,
                        offset,
                        returnedBitmap.getWidth(),
                        height);
            } else {
                bitmapAfterCut = Bitmap.createBitmap(
                        returnedBitmap,
                        0,
                        0,
                        returnedBitmap.getWidth(),
                        returnedBitmap.getHeight());
            }
        }

        // These passes run only when the viewport was drawn from the decor view, not copied with
        // PixelCopy. Each paints its content straight into bitmapAfterCut.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !mFeatures.contains(Feature.PIXEL_COPY_SCREENSHOT)) {
            checkActivityForGoogleMaps(activity, withStatusBar,
                    withActionBar, bitmapAfterCut);

            checkActivityForTextureView(activity, withStatusBar,
                    withActionBar, bitmapAfterCut);

            checkActivityExoPlayerView(activity, withStatusBar,
                    withActionBar, bitmapAfterCut);
        }

        return bitmapAfterCut;
    }

    /**
     * Implemented by subclasses. It receives the same flags as the TextureView and player passes,
     * with bitmapAfterCut as the cropped image to paint into.
     */
    protected abstract void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar,
                                                       boolean withActionBar, Bitmap bitmapAfterCut);

    @Override
    public Bitmap getBitmapFromViewInternal(final View view, boolean hideCaret) {
        verbose("View is instance of " + view.getClass().getName());
        verbose("View height: " + view.getHeight() + " | width: " + view.getWidth() + " | visibility: " + view.getVisibility());
        // Zero-size or GONE views yield a 1x1 transparent bitmap, because createBitmap rejects
        // zero dimensions.
        if (view.getHeight() <= 0 || view.getWidth() <= 0 || view.getVisibility() == View.GONE) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            return bitmap;
        }
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();

        // A TextureView's frame is read with getBitmap once its surface is available. The loop
        // spins up to 10000 ms waiting for that. If the surface never becomes available, the
        // bitmap is filled with solid black.
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            long startTime = System.currentTimeMillis();
            while (true) {
                long passedTime = System.currentTimeMillis() - startTime;
                if (passedTime > 10000 || textureView.isAvailable()) {
                    break;
                }
            }
            if (textureView.isAvailable()) {
                verbose("TextureView is available for rendering.");
                // getBitmap returns a new bitmap, so the one created above and its canvas are
                // dropped on this path.
                bitmap = textureView.getBitmap();
            } else {
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);
                verbose("TextureView is not available for rendering.");
            }
        } else if (view instanceof ViewGroup) {
            if (hideCaret) {
                disableCursors(view);
            }
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            final CountDownLatch lock = new CountDownLatch(1);
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.draw(canvas);
                    } finally {
                        // The latch is released in finally, so a failing draw still frees the
                        // waiting thread.
                        lock.countDown();
                    }
                }
            });
            try {
                lock.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Error while getting screenshot ", e);
            }
            // Paints each TextureView found inside the group over the drawn hierarchy, at its
            // offset within the group.
            checkForInnerViews((ViewGroup) view, bitmap);
        } else {
            if (hideCaret) {
                disableCursor(view);
            }
            // Single views are drawn on the calling thread, without the UI-thread handoff used for
            // groups.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            view.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public Bitmap getBitmapFromView(
            View view,
            boolean hideCaret,
            boolean isFullSizeElement,
            int stitchOverlap) {

        // A view that is not a full-size element is captured as a single frame.
        if (!isFullSizeElement) {
            return getBitmapFromViewInternal(view, hideCaret);
        }

        // An interrupted or zero height calculation falls back to a single frame. Heights shorter
        // than the view are raised to the view height, so at least one full frame is taken.
        int scrollableHeight = 0;
        try {
            scrollableHeight = getFullScrollableHeight(
                    scanForActivity(view.getContext()),
                    view);
        } catch (InterruptedException ignored) {
        }
        if (scrollableHeight == 0) {
            return getBitmapFromViewInternal(view, hideCaret);
        }
        if (scrollableHeight <= view.getHeight()) {
            scrollableHeight = view.getHeight();
        }

        Bitmap fullElementScreenshot = null;
        // stitchOverlap must be smaller than the view height, because verticalOffset is the step
        // size and the divisor below.
        int verticalOffset = view.getHeight() - stitchOverlap;
        // The -1 keeps an exact fit from adding an empty extra frame. Example: height 1000,
        // overlap 100 and scrollableHeight 1900 give (1900 - 101) / 900 = 1, so two frames of 1000
        // and 900 rows cover 1900.
        int scrollCount = (scrollableHeight - stitchOverlap - 1) / verticalOffset;
        List<Bitmap> imagesList = new ArrayList<>();

        // The position in the window is read once before scrolling and reused for every frame. The
        // view is expected to stay in place while its content scrolls.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        final Activity currentActivity = scanForActivity(view.getContext());
        // Scroll bars are switched off on the UI thread so they do not show in the frames. The
        // call is posted, and this thread does not wait for it.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVerticalScrollBarEnabled(false);
                view.setHorizontalScrollBarEnabled(false);
            }
        });

        // Captures scrollCount + 1 frames. The first is the full view height. Later frames drop
        // stitchOverlap rows from their height and start stitchOverlap rows lower, so the
        // overlapping band is not repeated. Example: height 1000, overlap 100, scrollableHeight
        // 2500 gives verticalOffset 900 and scrollCount 2, so frames of 1000, 900 and then a
        // trimmed last frame. The last step is the first whose frame reaches the bottom, so a
        // height of 2700 stops at step 2.
        for (int scrollStep = 0; scrollStep <= scrollCount; scrollStep++) {
            // Each frame is cropped from a new full viewport capture, so every step pays for a
            // whole-window screenshot.
            Bitmap scrollableViewBitmap = captureFrame(
                    currentActivity,
                    new Region(
                            view.getWidth(),
                            verticalOffset + ((scrollStep == 0) ? stitchOverlap : 0),
                            location[1] + ((scrollStep != 0) ? stitchOverlap : 0),
                            location[0]),
                    hideCaret);
            if (scrollStep == scrollCount) {
                int bitmapHeight = scrollableViewBitmap.getHeight();
                // Example from the loop comment: scrollableHeight 2500 at step 2 leaves 2500 -
                // 1800 = 700, and removing the 100 overlap gives 600. The bottom 600 rows of the
                // 900-row frame are kept, for a total of 1000 + 900 + 600 = 2500.
                int elementsHeight = scrollableHeight - (verticalOffset * scrollStep);
                int residualElementsHeight = elementsHeight - (scrollStep != 0 ? stitchOverlap : 0);
                // When nothing is left over, the last frame is kept whole.
                if (residualElementsHeight > 0) {
                    Bitmap finalBitmap = Bitmap.createBitmap(
                            scrollableViewBitmap,
                            0,
                            bitmapHeight - residualElementsHeight,
                            scrollableViewBitmap.getWidth(),
                            residualElementsHeight);
                    scrollableViewBitmap = finalBitmap;
                }
            }
            imagesList.add(scrollableViewBitmap);
            // Scrolls by verticalOffset after every frame, including the last. scroll also
            // receives the step index.
            scroll(currentActivity, view, verticalOffset, scrollStep);
        }

        // Frames are stacked top to bottom with combineImages. Each pass copies the whole image
        // built so far into a new, taller bitmap.
        Bitmap topBitmap = imagesList.get(0);
        for (int i = 1; i < imagesList.size(); i++) {
            Bitmap bottomBitmap = imagesList.get(i);
            if (fullElementScreenshot == null) {
                fullElementScreenshot = combineImages(topBitmap, bottomBitmap);
            } else {
                fullElementScreenshot = combineImages(fullElementScreenshot, bottomBitmap);
            }
        }

        // The view is scrolled back to the top before returning. With only one frame, that frame
        // is returned as it is.
        scrollToTop(currentActivity, view);

        return fullElementScreenshot != null ? fullElementScreenshot : topBitmap;
    }

    /**
     * Stacks lower under upper in a new ARGB_8888 bitmap as tall as both. The width comes from
     * upper, so a wider lower is clipped and a narrower one leaves transparent columns.
     */
    private Bitmap combineImages(Bitmap upper, Bitmap lower) {
        int height = upper.getHeight() + lower.getHeight();
        int width = upper.getWidth();
        Bitmap combineBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combineBmp);
        comboImage.drawBitmap(upper, 0f, 0f, null);
        comboImage.drawBitmap(lower, 0f, upper.getHeight(), null);
        return combineBmp;
    }

    /**
     * Returns {x, y, width, height}, with x and y in screen coordinates from getLocationOnScreen.
     */
    @Override
    public int[] getViewPositionAndSize(View view) {
        int[] res = new int[4];
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        res[0] = location[0];
        res[1] = location[1];
        res[2] = view.getWidth();
        res[3] = view.getHeight();
        return res;
    }

    /**
     * Crops one region out of a new full viewport capture. A region width of 0 means the full
     * decor view width. The rectangle must lie inside the capture, because createBitmap rejects
     * one that runs past the edges.
     */
    @Override
    public Bitmap captureFrame(Activity activity, Region region, boolean hideCaret) {
        View decoderView = getDecorView(activity);
        Bitmap screenshot = getViewPortScreenshot(activity, hideCaret);

        int width = region.getWidth();
        if (width == 0) {
            width = decoderView.getWidth();
        }

        return Bitmap.createBitmap(screenshot,
                region.getLeft(),
                region.getTop(),
                width,
                region.getHeight());
    }

    /**
     * Paints video frames of any ExoPlayer PlayerView in the decor tree onto bitmapAfterCut. The
     * player class is looked up by name, so an app without it logs once and draws nothing.
     */
    private void checkActivityExoPlayerView(Activity activity, boolean withStatusBar,
                                            boolean withActionBar, Bitmap bitmapAfterCut) {

        List<View> exoPlayerViews = new ArrayList<>();
        try {
            View decoderView = getDecorView(activity);

            List<Class<?>> classes = new ArrayList<>();
            Class<?> exoPlayer = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
            classes.add(exoPlayer);

            exoPlayerViews = ViewsUtils.findAll((ViewGroup) decoderView, classes);
        } catch (ClassNotFoundException e) {
            log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }

        if (!exoPlayerViews.isEmpty()) {
            nextPlayer:
            for (View view : exoPlayerViews) {
                try {
                    // The player's video surface is fetched through getVideoSurfaceView by
                    // reflection. Reflection failures are logged, and the loop moves on to the
                    // next player.
                    Method surfaceViewGetter = view.getClass().getMethod("getVideoSurfaceView");
                    View surfaceView = (View) surfaceViewGetter.invoke(view);
                    int[] location = new int[2];
                    surfaceView.getLocationOnScreen(location);
                    if (surfaceView instanceof SurfaceView) {
                        final SurfaceView finalSurfaceView = (SurfaceView) surfaceView;
                        // Single-element arrays let the anonymous classes set flags that this
                        // thread polls.
                        final boolean[] isLoaded = new boolean[]{false};
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A surface that already exists gets no surfaceCreated callback.
                                if (finalSurfaceView.getHolder().getSurface().isValid()) {
                                    isLoaded[0] = true;
                                    return;
                                }
                                // When the surface is not yet valid, a callback marks it loaded
                                // when it is created, or 3000 ms after a size change. Either way
                                // it removes itself first, so it fires only once.
                                finalSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        holder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                        holder.removeCallback(this);
                                        long startTime = System.currentTimeMillis();
                                        while (true) {
                                            long passedTime = System.currentTimeMillis() - startTime;
                                            if (passedTime > 3000) {
                                                break;
                                            }
                                        }
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {

                                    }
                                });
                            }
                        });

                        // Polls without sleeping for up to DEFAULT_MATCH_TIME before giving up on
                        // this player.
                        if (!isLoaded[0]) {
                            long startTime = System.currentTimeMillis();
                            while (true) {
                                if (isLoaded[0]) {
                                    verbose("Screenshot was grabbed from SurfaceView");
                                    break;
                                }
                                long passedTime = System.currentTimeMillis() - startTime;
                                if (passedTime > DEFAULT_MATCH_TIME) {
                                    verbose("Failed to grab screenshot from SurfaceView");
                                    // Skips this player; later players are still painted.
                                    continue nextPlayer;
                                }
                            }
                        }

                        final boolean[] isCaptured = new boolean[]{false};
                        // The target bitmap matches the surface's current size. PixelCopy scales
                        // the surface content to fit it.
                        Bitmap bitmap = Bitmap.createBitmap(
                                finalSurfaceView.getWidth(),
                                finalSurfaceView.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        // PixelCopy from a SurfaceView needs API 24. The listener sets the flag
                        // whatever copyResult is, on a dedicated thread, so the wait below also
                        // works on the main thread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
                            handlerThread.start();
                            PixelCopy.request(
                                    finalSurfaceView,
                                    bitmap,
                                    new PixelCopy.OnPixelCopyFinishedListener() {
                                        @Override
                                        public void onPixelCopyFinished(int copyResult) {
                                            isCaptured[0] = true;
                                            handlerThread.quitSafely();
                                        }
                                    },
                                    new Handler(handlerThread.getLooper()));

                            if (!isCaptured[0]) {
                                long startTime = System.currentTimeMillis();
                                while (true) {
                                    if (isCaptured[0]) {
                                        break;
                                    }
                                    long passedTime = System.currentTimeMillis() - startTime;
                                    if (passedTime > DEFAULT_MATCH_TIME) {
                                        verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                                        // A PixelCopy timeout returns from the whole method, so
                                        // players after this one are not painted.
                                        return;
                                    }
                                }
                            }

                            // The frame is placed at the surface's screen position, moved up by
                            // the rows cut from bitmapAfterCut. Example: y 400, status bar 63, app
                            // bar 147, both flags false, so it is drawn at row 190.
                            Canvas cv = new Canvas(bitmapAfterCut);
                            int top = location[1];
                            if (!withStatusBar) {
                                top -= getStatusBarHeight(activity);
                            }
                            if (!withStatusBar && !withActionBar) {
                                top -= getApplicationBarHeight(activity);
                            }
                            cv.drawBitmap(bitmap,
                                    location[0],
                                    top,
                                    null);
                        } else {
                            verbose("Screenshots for SurfaceView is available from API 24 and above");
                            // Below API 24 the method returns at the first SurfaceView player, so
                            // later players are skipped as well.
                            return;
                        }

                    } else if (surfaceView instanceof TextureView) {
                        // A TextureView video surface is read with getBitmapFromViewInternal,
                        // using the same offset rules as the SurfaceView branch.
                        Bitmap bitmap = getBitmapFromViewInternal(surfaceView, true);
                        Canvas cv = new Canvas(bitmapAfterCut);
                        int top = location[1];
                        if (!withStatusBar) {
                            top -= getStatusBarHeight(activity);
                        }
                        if (!withStatusBar && !withActionBar) {
                            top -= getApplicationBarHeight(activity);
                        }
                        cv.drawBitmap(bitmap,
                                location[0],
                                top,
                                null);
                    }
                } catch (NoSuchMethodException e) {
                    verbose("checkActivityExoPlayerView() - NoSuchMethodException");
                } catch (IllegalAccessException e) {
                    verbose("checkActivityExoPlayerView() - IllegalAccessException");
                } catch (InvocationTargetException e) {
                    verbose("checkActivityExoPlayerView() - InvocationTargetException");
                }
            }
        }
    }

    /**
     * Redraws each TextureView under the decor view over bitmapAfterCut at its screen position.
     * Each is shifted up by the same status bar and app bar rows that captureViewportScreenshot
     * cut off, so it lines up with the cropped image.
     */
    private void checkActivityForTextureView(Activity activity, boolean withStatusBar,
                                             boolean withActionBar, Bitmap bitmapAfterCut) {
        View decoderView = getDecorView(activity);

        List<Class<?>> classes = new ArrayList<>();
        classes.add(TextureView.class);

        List<View> textureViews = ViewsUtils.findAll((ViewGroup) decoderView, classes);
        if (!textureViews.isEmpty()) {
            log(textureViews.size() + " TextureView(s) were found");
            for (View view : textureViews) {
                if (view instanceof TextureView) {
                    Bitmap bitmap = getBitmapFromViewInternal(view, true);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    Canvas cv = new Canvas(bitmapAfterCut);
                    int top = location[1];
                    if (!withStatusBar) {
                        top -= getStatusBarHeight(activity);
                    }
                    if (!withStatusBar && !withActionBar) {
                        top -= getApplicationBarHeight(activity);
                    }
                    cv.drawBitmap(bitmap,
                            location[0],
                            top,
                            null);
                }
            }
        } else {
            log("TextureView(s) were not found");
        }
    }

    private boolean isStatusBarVisible(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        return statusBarHeight != 0;
    }

    /**
     * For a group, hides the caret of every EditText that ViewsUtils.findAll returns for it. Any
     * other view is passed straight to disableCursor.
     */
    private void disableCursors(View view) {
        if (view instanceof ViewGroup) {
            List<Class<?>> editTextClasses = new ArrayList<>();
            editTextClasses.add(EditText.class);

            List<View> editTexts = ViewsUtils.findAll((ViewGroup) view, editTextClasses);
            for (View editText : editTexts) {
                disableCursor(editText);
            }
        } else {
            disableCursor(view);
        }
    }

    /**
     * Only EditText is affected. The change is made on the UI thread, and a call from another
     * thread does not wait for it to happen.
     */
    private void disableCursor(final View view) {
        if (view instanceof EditText) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((EditText) view).setCursorVisible(false);
                }
            });
        }
    }

    /**
     * Returns a new bitmap with the size and config of rootBmp, with overlayBmp drawn at (left,
     * top). Parts of the overlay past the edges are clipped.
     */
    private Bitmap overlay(Bitmap rootBmp, Bitmap overlayBmp, int left, int top) {
        Bitmap bmOverlay = Bitmap.createBitmap(rootBmp.getWidth(), rootBmp.getHeight(), rootBmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(rootBmp, new Matrix(), null);
        canvas.drawBitmap(overlayBmp, left, top, null);
        return bmOverlay;
    }

    /**
     * Captures the dialog with carets hidden and paints its WebViews in. It then cuts off the
     * padding. Example: width 1000 with 24 px padding on each side keeps 952 columns starting at x
     * 24. The cast requires the dialog view to be a ViewGroup.
     */
    private Bitmap getDialogBitmap(View dialogView) {
        Bitmap bitmapFromViewInternal = getBitmapFromViewInternal(dialogView, true);
        checkForWebView((ViewGroup) dialogView, bitmapFromViewInternal);
        Bitmap cuttedBitmap = Bitmap.createBitmap(bitmapFromViewInternal,
                dialogView.getPaddingLeft(),
                dialogView.getPaddingTop(),
                dialogView.getWidth() - (dialogView.getPaddingLeft() + dialogView.getPaddingRight()),
                dialogView.getHeight() - (dialogView.getPaddingTop() + dialogView.getPaddingBottom()));
        return cuttedBitmap;
    }

    /**
     * A full-size fill of semi-transparent black (alpha 0x82 of 0xFF). It is laid over the screen
     * beneath a dialog or popup.
     */
    private Bitmap getDarkenedBackground(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        final Paint paint = new Paint();
        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        return bitmap;
    }

    /**
     * Currently only TextureViews are handled here. WebViews are painted separately for dialogs in
     * getDialogBitmap.
     */
    private void checkForInnerViews(ViewGroup parentView, Bitmap parentBitmap) {
        checkForTextureView(parentView, parentBitmap);
    }

    /**
     * Paints each TextureView under parentView into parentBitmap. Positions come from getLocation,
     * so they are in the parent's coordinates, not the screen's.
     */
    private void checkForTextureView(ViewGroup parentView, Bitmap parentBitmap) {

        List<Class<?>> target = new ArrayList<>();
        target.add(TextureView.class);

        List<View> textureViews = ViewsUtils.findAll(parentView, target);
        if (!textureViews.isEmpty()) {
            log(textureViews.size() + " TextureView(s) were found");
            for (View view : textureViews) {
                if (view instanceof TextureView) {
                    Bitmap bitmap = getBitmapFromViewInternal(view, true);
                    Canvas cv = new Canvas(parentBitmap);
                    int[] location = getLocation(parentView, view);
                    cv.drawBitmap(bitmap, location[0], location[1], null);
                }
            }
        } else {
            log("TextureView(s) were not found");
        }
    }

    /**
     * Renders each WebView under parentView through capturePicture and draws it into parentBitmap
     * at the WebView's offset. capturePicture runs on the UI thread while this thread waits on the
     * latch.
     */
    private void checkForWebView(ViewGroup parentView, Bitmap parentBitmap) {

        List<Class<?>> target = new ArrayList<>();
        target.add(WebView.class);

        List<View> webViews = ViewsUtils.findAll(parentView, target);
        if (!webViews.isEmpty()) {
            log(webViews.size() + " WebView(s) were found");
            for (final View view : webViews) {

                final Picture[] picture = new Picture[]{null};
                final CountDownLatch lock = new CountDownLatch(1);
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            picture[0] = ((WebView) view).capturePicture();
                        } finally {
                            lock.countDown();
                        }
                    }
                });
                try {
                    lock.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
                if (picture[0] != null) {
                    // The bitmap takes the picture's own width and height, not the view's.
                    // Anything beyond parentBitmap's edges is clipped when drawn.
                    Bitmap bitmap = Bitmap.createBitmap(
                            picture[0].getWidth(),
                            picture[0].getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas picCanvas = new Canvas(bitmap);
                    picture[0].draw(picCanvas);
                    Canvas cv = new Canvas(parentBitmap);
                    int[] location = getLocation(parentView, view);
                    cv.drawBitmap(bitmap, location[0], location[1], null);
                }
            }
        } else {
            log("WebView(s) were not found");
        }
    }

    /**
     * Converts the target's drawing rectangle into the parent's coordinate space and returns its
     * {left, top}.
     */
    private int[] getLocation(ViewGroup parent, View target) {
        Rect offsetViewBounds = new Rect();
        target.getDrawingRect(offsetViewBounds);
        parent.offsetDescendantRectToMyCoords(target, offsetViewBounds);
        return new int[]{
                offsetViewBounds.left,
                offsetViewBounds.top};
    }

    /**
     * log and verbose both forward to the logger only when one has been set.
     */
    protected void log(String message) {
        if (mLogger != null) mLogger.log(message);
    }

    protected void verbose(String message) {
        if (mLogger != null) mLogger.verbose(message);
    }

    /**
     * Sums the heights of all adapter items plus dividers, working on the UI thread and polling a
     * flag here for up to 60 s. Example: 5 items of 100 px with a 2 px divider give 500 + 2 * 4 =
     * 508.
     */
    protected int getListViewFullScrollableHeight(final Activity activity, final ListView view) {
        final int[] allItemsHeight = {0};
        final boolean[] calculated = {false};

        // run on ui thread because some methods which are invoked in the following code requires it
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // viewed items
                int itemsCount = view.getAdapter().getCount();
                // Each item is brought into view by getListViewChild, which scrolls the list,
                // before its height is read. The 50 ms sleep runs on the UI thread for every item.
                for (int i = 0; i < itemsCount; i++) {
                    View childView = getListViewChild(view, i);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    if (childView != null) {
                        allItemsHeight[0] += childView.getHeight();
                    }
                }

                // Scrolls back up by the summed height once per item, on API 19 and up only. This
                // returns the list to its top after the scrolling above.
                for (int i = 0; i < itemsCount; i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.scrollListBy(-1 * allItemsHeight[0]);
                    }
                }

                // dividers
                allItemsHeight[0] += view.getDividerHeight() * Math.max(itemsCount - 1, 0);
                // The flag is set only after the divider term is added, so a completed result
                // includes the dividers.
                calculated[0] = true;
            }
        });

        long startTime = System.currentTimeMillis();
        while (true) {
            if (calculated[0]) {
                break;
            }
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT) {
                verbose("Timeout while calculating ListView scrollable height...");
                break;
            }
        }

        // On timeout, the partly summed height is returned.
        return allItemsHeight[0];
    }

    /**
     * Scrolls one view height at a time until the item at position is laid out as a child. Child
     * indices are relative to the first visible position. Below API 19 nothing scrolls the list,
     * so an item that is not laid out gives null.
     */
    private View getListViewChild(ListView listView, int position) {
        View childView = null;
        while (childView == null) {
            childView = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (childView == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    listView.scrollListBy(listView.getHeight());
                } else {
                    return null;
                }
            }
        }
        return childView;
    }

    /**
     * Computes the height of all rows by measuring every item on the UI thread, while this thread
     * polls up to 60 s. Below API 16 the column width is read from GridView's mColumnWidth field
     * by reflection, and a missing field throws RuntimeException.
     */
    protected int getGridViewFullScrollableHeight(final Activity activity, final GridView view) {
        final int[] allItemsHeight = {0};
        final int itemsCount = view.getAdapter().getCount();
        final int numColumns = view.getNumColumns();
        int columnWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = view.getColumnWidth();
        } else {
            try {
                Field columnWidthField = GridView.class.getDeclaredField("mColumnWidth");
                columnWidthField.setAccessible(true);
                columnWidth = (Integer) columnWidthField.get(view);
                columnWidthField.setAccessible(false);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        final int finalColumnWidth = columnWidth;
        final boolean[] calculated = {false};
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isUsed limits the partial-row addition to one time.
                boolean isUsed = true;
                // Each item is measured at exactly the column width with unconstrained height. A
                // row's height comes from its last item. A partial last row adds one height, when
                // fewer than numColumns items remain. Example: 7 items in 3 columns of height h
                // add at i=2 and i=5 for the full rows and at i=4 for the partial row, giving 3h.
                for (int i = 0; i < itemsCount; i++) {
                    View childView = view.getAdapter().getView(i, null, view);
                    childView.measure(
                            View.MeasureSpec.makeMeasureSpec(finalColumnWidth,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED));
                    childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
                    if ((i + 1) % numColumns == 0) {
                        allItemsHeight[0] += childView.getMeasuredHeight();
                    }

                    int rest = itemsCount - (i + 1);
                    // Adds once, for the first item after which fewer than numColumns remain, and
                    // only when the last row is partial. rest != 0 excludes the final item.
                    if (rest != 0 && rest < numColumns && isUsed && itemsCount % numColumns != 0) {
                        allItemsHeight[0] += childView.getMeasuredHeight();
                        isUsed = false;
                    }
                }
                calculated[0] = true;
            }
        });
        // On timeout, the rows summed so far are returned.
        long startTime = System.currentTimeMillis();
        while (true) {
            if (calculated[0]) {
                break;
            }
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT) {
                verbose("Timeout while calculating GridView scrollable height...");
                break;
            }
        }

        return allItemsHeight[0];
    }

    /**
     * @return Bitmap of the activity's window, captured via PixelCopy or drawn from the decor view.
     */
    private Bitmap getViewPortScreenshot(Activity activity, boolean hideCaret) {
        // Carets are hidden before capturing when asked. The bitmap matches the decor view size.
        View decorView = getDecorView(activity);
        if (hideCaret) disableCursors(decorView);
        Bitmap bitmap = Bitmap.createBitmap(
                decorView.getWidth(),
                decorView.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The PixelCopy path copies the whole window. Its listener runs on a new HandlerThread,
        // which then stops itself, so a caller on the main thread is not blocked from receiving
        // the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mFeatures.contains(Feature.PIXEL_COPY_SCREENSHOT)) {
            log("Using Feature.PIXEL_COPY_SCREENSHOT");
            final boolean[] finished = {false};
            HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    finished[0] = true;
                    handlerThread.quitSafely();
                }
            }, new Handler(handlerThread.getLooper()));
            // Spins until the listener reports completion, without a time limit. copyResult is not
            // checked, so a failed copy returns the blank bitmap.
            while (!finished[0]) {
                System.out.println("Wait");
            }
        } else {
            log("Using DecorView screenshot");
            // On the main thread the decor view is drawn directly. From any other thread the
            // drawing is posted to the UI thread, and this thread waits on the latch.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                decorView.draw(new Canvas(bitmap));
            } else {
                final CountDownLatch lock = new CountDownLatch(1);
                final Bitmap finalBitmap = bitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decorView.draw(new Canvas(finalBitmap));
                        } catch (Exception e) {
                            // drawing failed, the bitmap is returned as it is
                        } finally {
                            lock.countDown();
                        }
                    }
                });
                try {
                    lock.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Uses the localized label resource when one is set, otherwise the non-localized label,
     * otherwise an empty string.
     */
    @Override
    public String getAppName(Activity activity, ApplicationInfo applicationInfo) {
        String appName;
        int stringId = applicationInfo.labelRes;
        if (stringId != 0) {
            appName = activity.getString(stringId);
        } else {
            CharSequence nonLocalizedLabel = applicationInfo.nonLocalizedLabel;
            if (nonLocalizedLabel != null) {
                appName = nonLocalizedLabel.toString();
            } else {
                appName = "";
            }
        }
        return appName;
    }

    /**
     * Replaces the list's contents in place rather than the list itself, so a list earlier
     * obtained from getFeatures sees the change.
     */
    @Override
    public void setFeatures(List<Feature> features) {
        mFeatures.clear();
        mFeatures.addAll(features);
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it affect which capture path
     * is taken.
     */
    @Override
    public List<Feature> getFeatures() {
        return mFeatures;
    }

    @Override
    public boolean isStoragePermissionGranted() {
        // On API 23 and up, the runtime permission state of the current activity decides the
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                log("Storage permission for debug screenshot is granted");
                return true;
            } else {
                log("Storage permission is revoked, debug screen shot won't work");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            log("Storage permission for debug screenshot is granted");
            return true;
        }
    }

}
