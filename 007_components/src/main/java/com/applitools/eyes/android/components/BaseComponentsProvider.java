/*
 * Captures screenshots of an Android activity's window, of single views, and of scrollable views
 * that are scrolled frame by frame and stitched into one tall bitmap. It also measures status,
 * navigation and action bars, scrollable content heights and the insets that overlapping views
 * take from a scrolling view. Viewport capture runs through getViewPortScreenshot, which draws the
 * decor view or requests a PixelCopy and can lay a shaded dialog or popup on top.
 * captureViewportScreenshot then crops the bars away, and checkForExtraElements paints TextureView
 * and video-player content back onto the cropped bitmap. Work that touches views is posted to the
 * UI thread while the caller blocks on a latch or spins on a flag with a timeout. The only
 * instance state is the logger and the configuration provider.
 */
package com.applitools.eyes.android.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.LatestCommitInfo;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.logger.StdoutLogHandler;
import com.applitools.eyes.android.common.utils.GeneralUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base: subclasses supply permissionVerification and checkActivityForGoogleMaps, plus the
 * provider calls used here but not defined in this class, such as getCurrentActivity,
 * getDialogView, getPopupView, getApplicationBarHeight, getFullScrollableHeight, scroll and
 * scrollToTop.
 */
public abstract class BaseComponentsProvider implements IComponentsProvider {
    /**
     * Thirty seconds, in milliseconds.
     */
    public static final int DEFAULT_MATCH_TIME = 30 * 1000;

    private static final String TAG = BaseComponentsProvider.class.getSimpleName();
    /**
     * Pixels of scrollable height that must stay uncovered. An overlap that would leave less than
     * this is either dropped or turned into a side inset by the inset estimators below.
     */
    private static final int MINIMAL_SCROLLING_GAP = 100;
    /**
     * Upper bound, in milliseconds, for the busy waits that follow the list and grid height
     * calculations.
     */
    protected static final int SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT = 60 * 1000;

    /**
     * Set by the constructor, so it is non-null until setLogger is called; log and verbose check
     * it for null before use.
     */
    protected Logger mLogger;

    /**
     * Null until setConfigurationProvider is called; getConfiguration falls back to a default
     * Configuration while it is null.
     */
    private IConfigurationProvider mConfigurationProvider = null;

    /**
     * permissionVerification runs before mLogger is assigned, so any log or verbose call made
     * inside it is silently dropped by their null checks.
     */
    public BaseComponentsProvider(Logger logger) {
        permissionVerification();

        mLogger = (logger != null) ? logger : new Logger();
        // Replaces the handler of the passed-in logger as well as that of a newly created one, so
        // output always goes to stdout after construction.
        mLogger.setLogHandler(new StdoutLogHandler(true));
    }

    @Override
    public void setLogger(Logger logger) {
        // No log handler is attached here, unlike in the constructor, and a null argument is
        // accepted.
        this.mLogger = logger;
    }

    @Override
    public Logger getLogger() {
        return this.mLogger;
    }

    /**
     * Posts a marker runnable to the view and spins until it has run, which shows that the UI
     * thread has processed messages queued before it. After 10 s it logs and returns anyway; it
     * never throws.
     */
    private void waitWhileViewIsReady(View view) {
        // On the main thread the posted runnable cannot run while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) { return; }
        final AtomicBoolean isReady = new AtomicBoolean(false);
        view.post(new Runnable() {
            @Override
            public void run() {
                isReady.set(true);
            }
        });
        // The loop spins without sleeping, so a background caller keeps a CPU core busy for up to
        // ten seconds.
        long startTime = System.currentTimeMillis();
        while (!isReady.get()) {
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > 10 * 1000) { //wait max 10 sec.
                log("Decor View do not located on the screen yet");
                break;
            }
        }
    }

    /**
     * Every capture path starts here, so each capture first waits for the UI thread to drain
     * pending work.
     */
    @Override
    public View getDecorView(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        waitWhileViewIsReady(decorView);
        return decorView;
    }

    /**
     * Compares the display size that excludes system decorations with the real display size.
     * Example: real 1080x2340 and usable 1080x2214 give 126; if the usable width is smaller, the
     * bar is on a side and the result is 0.
     */
    @Override
    public int getBottomNavigationBarHeight(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the side, so there is no bar at the bottom
        if (appUsableSize.x < realScreenSize.x) {
            return 0;
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            // Only the y of this point is returned, which is the real height minus the usable
            // height.
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y;
        }

        // navigation bar is not present
        return new Point().y;

    }

    /**
     * display.getSize reports the area left to the app after system decorations are removed.
     */
    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private Point getRealScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // API 17 and above expose getRealSize. Older devices use the hidden
        // getRawWidth/getRawHeight through reflection, and any reflection failure leaves the
        // missing fields at 0.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return size;
    }

    /**
     * On API 24 and above, unless the view is a popup decor view, the activity comes from the
     * context of the content view found under this view. That branch can return null; only the
     * other branch throws when no activity is found.
     */
    protected Activity getActivityFromViewContext(View view) {
        Activity activity;
        if (Build.VERSION.SDK_INT >= 24 && !view.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")) {
            View rootContentView = view.findViewById(android.R.id.content);
            activity = scanForActivity(rootContentView.getContext());
        } else {
            activity = scanForActivity(view.getContext());
            if (activity == null) {
                throw new IllegalStateException("Could not get activity!");
            }
        }
        return activity;
    }

    @Override
    public Activity scanForActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        else if (context instanceof ContextWrapper) return scanForActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    @Override
    public int getStatusBarHeight(Context context) {
        // The subclass hook is asked first; -1 means it has no answer and the window's visible
        // display frame is used instead.
        int result = getStatusBarHeightFromNotificationPanel();

        if (result == -1) {
            Rect rectangle = new Rect();
            Window window = ((Activity) context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame is the number of pixels taken by the status bar
            // at the top.
            result = rectangle.top;

            // If the decor view height doesn't match screen height plus navigation bar, the status bar is not counted
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // Example: decor height 2340, bottom navigation bar 126 and screen height 2214
                // give a difference of 0, so the frame top is kept; a screen height of 2340 gives
                // -126, and the result becomes 0.
                int heightDifference = activity.getWindow().getDecorView().getHeight()
                        - getBottomNavigationBarHeight(context) - getScreenHeight(activity);
                if (heightDifference != 0) {
                    result = 0;
                }
            }


        }
        return result;
    }

    @Override
    public int getScreenHeight(Activity activity) {
        // heightPixels comes from ComponentsUtils.getDisplayMetrics, so its meaning follows that
        // helper rather than the real display size.
        DisplayMetrics displayMetrics = ComponentsUtils.getDisplayMetrics(activity);
        return displayMetrics.heightPixels;
    }

    @Override
    public Bitmap captureViewportScreenshot(Activity activity,
                                            boolean withStatusBar,
                                            boolean withActionBar,
                                            Boolean includeAllLayers,
                                            boolean hideCaret,
                                            ScreenshotMode screenshotMode) {
        // The full decor-view bitmap is taken first; the rest of the method only crops it and
        // paints extra content onto it.
        Bitmap bitmap = getViewPortScreenshot(activity, hideCaret, includeAllLayers, screenshotMode);

        final int fullScreenHeight = getScreenHeight(activity);
        // withActionBar matters only when the status bar is excluded; with the status bar
        // included, the crop keeps the top of the bitmap and only trims to screen height.
        if (!withStatusBar) {
            Bitmap viewPortBitmap;
            int statusBarHeight = getStatusBarHeight(activity);
            // When the action bar is excluded too, its height is added to the number of rows cut
            // from the top.
            if (!withActionBar) {
                //We need include action bar height
                statusBarHeight = statusBarHeight + getApplicationBarHeight(activity);
            }

            // Example: screen 2214, status bar 63 and app bar 147 give a top cut of 210 and a
            // height of 2004.
            int viewPortHeight = (fullScreenHeight - statusBarHeight);
            if (Build.VERSION.SDK_INT >= 21) {
                View navBar = activity.findViewById(android.R.id.navigationBarBackground);
                if (navBar != null) {
                    // With a navigation bar background view present, the height is recomputed from
                    // the real display. Example: real 2340, top cut 210 and bar 126 give 2004
                    // rows, starting at row 210.
                    viewPortHeight = getRealScreenSize(activity).y - statusBarHeight - navBar.getHeight();
                }
            }

            // Otherwise the whole bitmap is copied unchanged, with no top rows removed.
            if (viewPortHeight <= bitmap.getHeight()) {
                viewPortBitmap = Bitmap.createBitmap(
                        bitmap, 0, statusBarHeight, bitmap.getWidth(), viewPortHeight
                );
            } else {
                viewPortBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()
                );
            }
            bitmap = viewPortBitmap;
        } else {
            // Keeps the first fullScreenHeight rows; Bitmap.createBitmap throws
            // IllegalArgumentException if that exceeds the bitmap height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), fullScreenHeight);
        }

        // Extra content is drawn onto the already cropped bitmap, so the helpers subtract the same
        // bar heights from their screen coordinates.
        checkForExtraElements(activity, withStatusBar, withActionBar, bitmap, screenshotMode);
        return bitmap;
    }

    protected void checkForExtraElements(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap bitmap, ScreenshotMode screenshotMode) {
        // These passes run below API 26, or when the PIXEL_COPY_SCREENSHOT feature is absent from
        // the configuration.
        if (Build.VERSION.SDK_INT < 26 ||
                !getConfiguration().getFeatures().contains(Feature.PIXEL_COPY_SCREENSHOT)) {
            checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, bitmap);
            checkActivityForTextureView(activity, withStatusBar, withActionBar, bitmap);
            checkActivityExoPlayerView(activity, withStatusBar, withActionBar, bitmap);
        }
    }

    /*
    This method takes a screenshot of a single element
     */
    @Override
    public Bitmap getBitmapFromViewInternal(final View view, boolean hideCaret) {
        // Uses getCurrentActivity for UI-thread posting, so a subclass must have a current
        // activity whenever a TextureView or ViewGroup is captured.
        verbose("View is instance of " + view.getClass().getName());
        verbose("View height: " + view.getHeight() + " | width: " + view.getWidth() + " | visibility: " + view.getVisibility());
        // A zero-sized or GONE view yields a 1x1 transparent bitmap instead of failing in
        // Bitmap.createBitmap, which rejects zero dimensions.
        if (view.getHeight() <= 0 || view.getWidth() <= 0 || view.getVisibility() == View.GONE) {
            Bitmap result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.TRANSPARENT);
            return result;
        }
        // A one-element array lets the UI-thread runnable replace the bitmap that is returned.
        final Bitmap[] bitmap = {Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)};
        final Canvas canvas = new Canvas(bitmap[0]);
        Paint paint = new Paint();
        // A TextureView is spun on for up to 10 s until its surface is available, then read with
        // getBitmap on the UI thread. The returned bitmap replaces the preallocated one, so its
        // size comes from getBitmap.
        if (view instanceof TextureView) {
            final TextureView textureView = (TextureView) view;

            long startTime = System.currentTimeMillis();
            long passedTime;
            do {
                passedTime = System.currentTimeMillis() - startTime;
                if (passedTime > 10 * 1000) { //wait max 10 sec.
                    break;
                }
            } while (!textureView.isAvailable());

            if (textureView.isAvailable()) {
                verbose("TextureView is available for rendering.");
                // On the UI thread, runOnUiThread runs the runnable at once and the latch is
                // already open; on any other thread, the await below blocks with no timeout until
                // the UI thread runs it.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bitmap[0] = textureView.getBitmap();
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                });
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
            } else {
                // A surface that is still unavailable after the wait is recorded as a solid black
                // frame of the view's size.
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);
                verbose("TextureView is not available for rendering.");
            }
        } else {
            // Cursor hiding is queued on the UI thread before the draw runnable, so a background
            // caller gets it applied before drawing. The white fill makes transparent areas white
            // in the result.
            if (view instanceof ViewGroup) {
                if (hideCaret) {
                    disableCursors(view);
                }
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);

                final View viewToCapture = view;

                final CountDownLatch countDownLatch = new CountDownLatch(1);
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            viewToCapture.draw(canvas);
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                });
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
                // After the software draw, TextureViews inside the group are captured on their own
                // and painted over at their offsets in the group.
                checkForInnerViews((ViewGroup) view, bitmap[0]);

            } else {
                // A single non-group view is drawn on the calling thread directly, without posting
                // to the UI thread.
                if (hideCaret) {
                    disableCursor(view);
                }
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);

                view.draw(canvas);
            }
        }
        return bitmap[0];
    }

    @Override
    public Bitmap getBitmapFromView(View view, boolean hideCaret, boolean fully, int stitchOverlap, ScreenshotMode screenshotMode) {
        // Without full capture this is one visible-area capture; scrolling and stitching happen
        // only when fully is true.
        if (!fully) {
            return getBitmapFromViewInternal(view, hideCaret);
        }
        int fullScrollableHeight = 0;
        // An InterruptedException leaves the height at 0, which falls back to the single
        // visible-area capture below.
        try {
            fullScrollableHeight = getFullScrollableHeight(
                    scanForActivity(view.getContext()),
                    view
            );
        } catch (InterruptedException e) {
        }

        // Content shorter than the view is treated as exactly one view height so the stitching
        // arithmetic below still works.
        if (fullScrollableHeight == 0) {
            return getBitmapFromViewInternal(view, hideCaret);
        } else if (fullScrollableHeight <= view.getHeight()) {
            fullScrollableHeight = view.getHeight();
        }

        Bitmap result = null;
        // viewHeight is the new height each frame after the first adds. It divides
        // fullScrollableHeight below, so stitchOverlap must be smaller than the view height.
        // Example: a height of 1000 and an overlap of 50 give 950, and a scrollable height of 3000
        // gives scrollSteps 3, so four frames are taken. The last step is the first whose frame
        // reaches the bottom, so a height of 2850 stops at step 2.
        int viewHeight = view.getHeight() - stitchOverlap;
        int scrollSteps = (fullScrollableHeight - stitchOverlap - 1) / viewHeight;
        List<Bitmap> imagesList = new ArrayList<>();

        // Window coordinates are used because captureFrame crops from a bitmap of the decor view.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        final View innerView = view;


        // The view's context must resolve to an Activity here; scanForActivity returning null
        // would fail at the call below.
        Activity activity = scanForActivity(view.getContext());
        //it is important to make scrollbars not visible to avoid unnecessary changes on UI
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                innerView.setVerticalScrollBarEnabled(false);
                innerView.setHorizontalScrollBarEnabled(false);
            }
        });
        // The first frame covers the whole view; later frames skip the top stitchOverlap rows,
        // which repeat content already captured in the previous frame.
        for (int i = 0; i <= scrollSteps; i++) {
            Region region = new Region(view.getWidth(),
                    i == 0 ? viewHeight + stitchOverlap : viewHeight,
                    i == 0 ? location[1] : location[1] + stitchOverlap, location[0]);
            Bitmap frameBitmap = captureFrame(activity, region, hideCaret, false, screenshotMode);
            // Example from above: height 1000, overlap 50, full 3000 gives, at i 3, 3000 - 2850 -
            // 50 = 100, so only the bottom 100 rows of the 950-row frame are kept. The frames then
            // add up to 1000 + 950 + 950 + 100 = 3000.
            if (i == scrollSteps) {
                int height = (fullScrollableHeight - (viewHeight * i)) - (i != 0 ? stitchOverlap : 0);
                // A non-positive height leaves the last frame whole.
                if (height > 0) {
                    Bitmap lastBitmap = Bitmap.createBitmap(frameBitmap, 0, frameBitmap.getHeight() - height,
                            frameBitmap.getWidth(), height);
                    frameBitmap = lastBitmap;
                }
            }
            // scroll runs after every frame, including the last one; scrollToTop below restores
            // the position.
            imagesList.add(frameBitmap);
            //scroll
            scroll(activity, view, viewHeight, i);
        }

        // Frames are joined top to bottom into one growing bitmap. combineImages recycles its
        // inputs, so list entries other than a lone first frame must not be used after this loop.
        Bitmap firstBitmap = imagesList.get(0);
        for (int i = 1; i < imagesList.size(); i++) {
            Bitmap secondBitmap = imagesList.get(i);
            if (result == null) {
                result = combineImages(firstBitmap, secondBitmap);
            } else {
                result = combineImages(result, secondBitmap);
            }
        }
        scrollToTop(activity, view);

        // With a single frame no combining happens and that frame is returned as is.
        return result == null ? firstBitmap : result;
    }

    /**
     * Combine two images to one, the second one below the first one.
     */
    private Bitmap combineImages(Bitmap firstBitmap, Bitmap secondBitmap) {
        // The output width is taken from the first image only, and its height is the sum of both
        // heights.
        Bitmap cs = null;
        int width, height = 0;
        width = firstBitmap.getWidth();
        height = firstBitmap.getHeight() + secondBitmap.getHeight();
        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(firstBitmap, 0f, 0f, null);
        comboImage.drawBitmap(secondBitmap, 0f, firstBitmap.getHeight(), null);
        // Both inputs are recycled, so callers must not touch them after this call.
        firstBitmap.recycle();
        secondBitmap.recycle();
        return cs;
    }

    @Override
    public int[] getViewPositionAndSize(View view) {
        // Layout of the result: x and y on screen, then width and height.
        int[] res = new int[4];
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        res[0] = location[0];
        res[1] = location[1];
        res[2] = view.getWidth();
        res[3] = view.getHeight();
        return res;
    }


    /*
    This method takes a screenshot of a framed part of a view
     */
    @Override
    public Bitmap captureFrame(Activity activity, Region region, boolean hideCaret, boolean includeAllLayers, ScreenshotMode screenshotMode) {
        // The region is cut from a fresh viewport screenshot, with its left and top used as pixel
        // offsets into the decor-view bitmap.
        View decoderView = getDecorView(activity);
        Bitmap bitmap = getViewPortScreenshot(activity, hideCaret, includeAllLayers, screenshotMode);

        int width = region.getWidth();
        // A region width of 0 means the full decor-view width.
        if (width == 0) {
            width = decoderView.getWidth();
        }
        return Bitmap.createBitmap(bitmap, region.getLeft(),
                region.getTop(),
                width, region.getHeight());
    }

    /**
     * Subclass hook for painting map content onto the screenshot, called with the same arguments
     * as the other extra-element passes.
     */
    protected abstract void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap screenshot);

    /**
     * Finds every player view of the ExoPlayer UI library under the decor view, reads its video
     * surface through reflection and paints the current video frame onto the screenshot at the
     * surface's location.
     */
    private void checkActivityExoPlayerView(Activity activity, boolean withStatusBar, boolean withActionBar, final Bitmap originalScreenshot) {
        final List<View> views = new ArrayList<>();

        try {
            View decoderView = getDecorView(activity);

            //Find all ExoPlayer views
            List<Class> types = new ArrayList<>();
            // The player class is loaded by name, so the library is optional at runtime; when it
            // is absent, nothing is painted.
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
            types.add(clazz);
            views.addAll(ViewsUtils.findAll((ViewGroup) decoderView, types));
        } catch (ClassNotFoundException ignored) {
            log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }

        if (!views.isEmpty()) {
            for (View view : views) {
                try {
                    // getVideoSurfaceView is called reflectively; reflection failures are logged
                    // per view and the loop moves to the next player.
                    Method getVideoSurfaceView = view.getClass().getMethod("getVideoSurfaceView");
                    View videoSurfaceView = (View) getVideoSurfaceView.invoke(view);

                    // Screen coordinates are later shifted into the cropped screenshot's
                    // coordinates by subtracting bar heights.
                    int[] location = new int[2];
                    videoSurfaceView.getLocationOnScreen(location);


                    if (videoSurfaceView instanceof SurfaceView) {
                        final SurfaceView surfaceView = ((SurfaceView) videoSurfaceView);

                        // Wait while SurfaceView is created. An existing surface gets no
                        // callback, so it counts as loaded and no callback is added.
                        final boolean[] isLoaded = {surfaceView.getHolder().getSurface().isValid()};
                        // The holder callback is added on the UI thread and not awaited here; the
                        // spin loop below polls the flag it sets.
                        if (!isLoaded[0]) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The callback sets isLoaded on surfaceCreated, or on
                                // surfaceChanged after that first spins for 3 s on the UI thread.
                                // It removes itself once it fired.
                                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                        surfaceHolder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                                        // set timeout for screenshot copy
                                        long startTime = System.currentTimeMillis();
                                        long passedTime;
                                        do {
                                            passedTime = System.currentTimeMillis() - startTime;
                                        }
                                        while (passedTime <= 3000); //wait 3 sec.

                                        surfaceHolder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                    }
                                });
                            }
                        });

                        // Waits up to 30 s for the callback. On timeout this player is skipped and
                        // the next player view is tried.
                        if (!isLoaded[0]) {
                            long startTime = System.currentTimeMillis();
                            long passedTime;
                            do {
                                if (isLoaded[0]) {
                                    verbose("Screenshot was grabbed from SurfaceView");
                                    break;
                                }
                                passedTime = System.currentTimeMillis() - startTime;
                            } while (passedTime <= 30 * 1000); //wait max 30 sec.
                            if (!isLoaded[0]) {
                                verbose("Failed to grab screenshot from SurfaceView");
                                continue;
                            }
                        }

                        // Copy from Surface View to Bitmap
                        // Supports only API 24 and above
                        final boolean[] isCaptured = {false};
                        // The target bitmap has the surface view's current size, and PixelCopy
                        // fills it.
                        final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                        if (Build.VERSION.SDK_INT >= 24) {
                            // PixelCopy from a SurfaceView needs API 24. The listener runs on a
                            // dedicated thread, so the wait below works even on the main thread,
                            // and any copyResult counts as finished.
                            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
                            handlerThread.start();
                            // PixelCopy from a SurfaceView is asynchronous; the listener sets the
                            // flag and stops the helper thread whatever copyResult is.
                            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    isCaptured[0] = true;
                                    handlerThread.quitSafely();
                                }
                            }, new Handler(handlerThread.getLooper()));
                            if (!isCaptured[0]) {
                                long startTime = System.currentTimeMillis();
                                long passedTime;
                                do {
                                    if (isCaptured[0]) {
                                        break;
                                    }
                                    passedTime = System.currentTimeMillis() - startTime;
                                } while (passedTime <= 30 * 1000); //wait max 30 sec.
                                if (!isCaptured[0]) {
                                    verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                                    // A copy that never finishes ends the whole method, so any
                                    // remaining player views are not processed.
                                    return;
                                }
                            }

                            // Example for the offset: location y 500, status bar 63 and app bar
                            // 147 with both bars excluded give a top of 290; x is used unchanged.
                            Canvas originalCanvas = new Canvas(originalScreenshot);
                            int top = location[1];
                            if (!withStatusBar) {
                                top -= getStatusBarHeight(activity);
                            }
                            // The app bar is subtracted only when both bars are excluded, which
                            // matches how captureViewportScreenshot cropped the bitmap.
                            if (!withStatusBar && !withActionBar) {
                                top -= getApplicationBarHeight(activity);
                            }
                            originalCanvas.drawBitmap(bitmap, location[0], top, null);
                        } else {
                            verbose("Screenshots for SurfaceView is available from API 24 and above");
                            // Below API 24 the method returns at the first SurfaceView player,
                            // leaving later players unpainted.
                            return;
                        }
                    } else if (videoSurfaceView instanceof TextureView) {
                        // Captures the video TextureView itself, drawn at its own location.
                        Bitmap bitmap = getBitmapFromViewInternal(videoSurfaceView, true);
                        // This branch needs no API check because getBitmapFromViewInternal reads
                        // the TextureView directly.
                        Canvas originalCanvas = new Canvas(originalScreenshot);
                        int top = location[1];
                        if (!withStatusBar) {
                            top -= getStatusBarHeight(activity);
                        }
                        if (!withStatusBar && !withActionBar) {
                            top -= getApplicationBarHeight(activity);
                        }
                        originalCanvas.drawBitmap(bitmap, location[0], top, null);
                    }
                } catch (NoSuchMethodException ignored) {
                    verbose("checkActivityExoPlayerView() - NoSuchMethodException");
                } catch (IllegalAccessException ignored) {
                    verbose("checkActivityExoPlayerView() - IllegalAccessException");
                } catch (InvocationTargetException ignored) {
                    verbose("checkActivityExoPlayerView() - InvocationTargetException");
                }
            }
        }
    }

    /**
     * Paints every TextureView found under the decor view onto the cropped screenshot, because
     * drawing the decor view into a bitmap canvas does not render TextureView content.
     */
    private void checkActivityForTextureView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap originalScreenshot) {
        View decoderView = getDecorView(activity);

        // Find all TextureViews
        List<Class> types = new ArrayList<>();
        types.add(TextureView.class);
        List<View> views = ViewsUtils.findAll((ViewGroup) decoderView, types);

        if (!views.isEmpty()) {
            log(String.valueOf(views.size()) + " TextureView(s) were found");
            for (View view : views) {
                if (view instanceof TextureView) {
                    // Each capture can wait up to 10 s for the texture to become available.
                    Bitmap bitmap = getBitmapFromViewInternal(view, true);

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    Canvas originalCanvas = new Canvas(originalScreenshot);
                    // Same vertical shift as in the player pass: status bar height when it is
                    // excluded, plus app bar height when both bars are excluded.
                    int top = location[1];
                    if (!withStatusBar) {
                        top -= getStatusBarHeight(activity);
                    }
                    if (!withStatusBar && !withActionBar) {
                        top -= getApplicationBarHeight(activity);
                    }
                    originalCanvas.drawBitmap(bitmap, location[0], top, null);
                }
            }
        } else {
            log("TextureView(s) were not found");
        }
    }

    /**
     * The status bar counts as visible whenever the visible display frame does not start at the
     * top edge.
     */
    private boolean isStatusBarVisible(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        return statusBarHeight != 0;
    }

    /**
     * For a group, every EditText descendant found by ViewsUtils.findAll loses its cursor; a
     * single view is handled directly.
     */
    protected void disableCursors(View view) {
        if (view instanceof ViewGroup) {
            List<Class> types = new ArrayList<>();
            types.add(EditText.class);
            List<View> views = ViewsUtils.findAll((ViewGroup) view, types);

            for (View v : views) {
                disableCursor(v);
            }
        } else {
            disableCursor(view);
        }
    }

    /**
     * Non-EditText views are ignored. The change is posted to the UI thread and not awaited, and
     * nothing in this class turns the cursor back on.
     */
    private void disableCursor(final View v) {
        if (v instanceof EditText) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((EditText) v).setCursorVisible(false);
                }
            });
        }
    }

    /**
     * Returns a new bitmap with the size and config of the root; the overlay is drawn at left, top
     * and clipped to those bounds. The root bitmap is left as it was.
     */
    private Bitmap overlay(Bitmap rootBmp, Bitmap overlayBmp, int left, int top) {
        Bitmap bmOverlay = Bitmap.createBitmap(rootBmp.getWidth(), rootBmp.getHeight(), rootBmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(rootBmp, new Matrix(), null);
        canvas.drawBitmap(overlayBmp, left, top, null);
        return bmOverlay;
    }

    private Bitmap getDialogBitmap(View dialogView) {
        // Cursors are hidden, and WebView content is painted on top because its picture is
        // captured separately.
        Bitmap bitmap = getBitmapFromViewInternal(dialogView, true);
        // The cast requires the dialog or popup view to be a ViewGroup; any other view throws
        // ClassCastException.
        checkForWebView((ViewGroup) dialogView, bitmap);
        // The padding is cut off. Example: an 800x600 view with 24 px padding on each side gives a
        // 752x552 bitmap taken from offset 24, 24.
        return Bitmap.createBitmap(bitmap, dialogView.getPaddingLeft(), dialogView.getPaddingTop(),
                dialogView.getWidth() - (dialogView.getPaddingLeft() + dialogView.getPaddingRight()),
                dialogView.getHeight() - (dialogView.getPaddingTop() + dialogView.getPaddingBottom()));
    }

    private Bitmap getDarkenedBackground(int width, int height) {
        // Builds a full-size layer filled with the single color parsed below, laid under each
        // dialog or popup.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        return bitmap;
    }

    private void checkForInnerViews(ViewGroup viewGroup, Bitmap originalBitmap) {
        // TextureViews are the only inner views repainted after a group draw.
        checkForTextureView(viewGroup, originalBitmap);
    }

    /**
     * Offsets come from getLocation, so each TextureView is drawn in the coordinates of the
     * group's own bitmap rather than the screen.
     */
    private void checkForTextureView(ViewGroup viewGroup, Bitmap originalBitmap) {
        List<Class> types = new ArrayList<>();
        types.add(TextureView.class);
        List<View> views = ViewsUtils.findAll(viewGroup, types);

        if (!views.isEmpty()) {
            log(String.valueOf(views.size()) + " TextureView(s) were found");
            for (View view : views) {
                if (view instanceof TextureView) {
                    Bitmap bitmap = getBitmapFromViewInternal(view, true);
                    Canvas originalCanvas = new Canvas(originalBitmap);
                    int[] location = getLocation(viewGroup, view);
                    originalCanvas.drawBitmap(bitmap, location[0], location[1], null);
                }
            }
        } else {
            log("TextureView(s) were not found");
        }
    }

    /**
     * Each WebView's picture is captured on the UI thread and drawn at the WebView's offset within
     * the group.
     */
    private void checkForWebView(final ViewGroup viewGroup, Bitmap originalBitmap) {
        List<Class> types = new ArrayList<>();
        types.add(WebView.class);
        List<View> views = ViewsUtils.findAll(viewGroup, types);

        if (!views.isEmpty()) {
            log(String.valueOf(views.size()) + " WebView(s) were found");
            for (final View view : views) {

                final Picture[] picture = {null};

                // WebView can only be accessed on the UI thread
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // Any Throwable from capturePicture is logged, and the finally block releases the
                // latch, so the caller is never left waiting after an error.
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            picture[0] = ((WebView)view).capturePicture();
                        } catch (Throwable e) {
                            log(String.format("checkForWebView: error on webview.capturePicture(): %s", Log.getStackTraceString(e)));
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                });
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }

                // A null or zero-sized picture is skipped; otherwise its own width and height set
                // the bitmap size, and the group's canvas clips what falls outside.
                if (picture[0] != null && picture[0].getWidth() > 0 && picture[0].getHeight() > 0) {
                    // RGB_565 holds no alpha, so transparent WebView areas are drawn opaque.
                    Bitmap bitmap = Bitmap.createBitmap(picture[0].getWidth(), picture[0].getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(bitmap);
                    picture[0].draw(c);
                    Canvas originalCanvas = new Canvas(originalBitmap);
                    int[] location = getLocation(viewGroup, view);
                    originalCanvas.drawBitmap(bitmap, location[0], location[1], null);
                } else {
                    log("checkForWebView: picture is null or has no size");
                }
            }
        } else {
            log("WebView(s) were not found");
        }
    }

    private int[] getLocation(ViewGroup parent, View targetView) {
        // targetView must be a descendant of parent; ViewGroup.offsetDescendantRectToMyCoords
        // throws IllegalArgumentException otherwise.
        Rect offsetViewBounds = new Rect();
        //returns the visible bounds
        targetView.getDrawingRect(offsetViewBounds);
        // calculates the relative coordinates to the parent
        parent.offsetDescendantRectToMyCoords(targetView, offsetViewBounds);
        // The drawing rect starts at the view's scroll offset, so a scrolled target shifts the
        // result by that scroll.
        int relativeTop = offsetViewBounds.top;
        int relativeLeft = offsetViewBounds.left;
        return new int[]{relativeLeft, relativeTop};
    }

    protected void log(String message) {
        // Null-safe wrapper over the general log level.
        if (mLogger != null) {
            mLogger.log(message);
        }
    }

    protected void verbose(String message) {
        // Null-safe wrapper over the verbose log level.
        if (mLogger != null) {
            mLogger.verbose(message);
        }
    }

    /**
     * Sums item heights by walking every adapter position on the UI thread, scrolling as needed,
     * then scrolls back up and adds dividers. The caller spins for up to 60 s and, on timeout,
     * returns whatever sum has been reached so far.
     */
    protected int getListViewFullScrollableHeight(Activity activity, final ListView listView) {
        final int[] allItemsHeight = {0};
        final boolean[] calculated = {false};

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without an adapter the list's own height is the answer.
                if (listView.getAdapter() == null) {
                    allItemsHeight[0] = listView.getHeight();
                } else {
                    int itemsCount = listView.getAdapter().getCount();
                    for (int i = 0; i < itemsCount; i++) {
                        // getListViewChild scrolls the list until the position is on screen, so
                        // this loop moves the list downward as it goes.
                        View childView = getListViewChild(listView, i);
                        try {
                            //wait a little bit while list view update UI
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        // The 50 ms sleep runs on the UI thread for each item. Example: 200 items
                        // take at least 10 s, which still fits inside the 60 s wait.
                        if (childView != null) {
                            allItemsHeight[0] += childView.getHeight();
                        }
                    }
                    //return scroll position to the top
                    for (int i = 0; i < itemsCount; i++) {
                        // Scrolls up by the full summed height once per item; scrollListBy exists
                        // only from KitKat.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            listView.scrollListBy(-1 * allItemsHeight[0]);
                        }
                    }
                    // Example: 10 items of 100 px with a divider of 2 give 1000 + 20 - 1 = 1019.
                    allItemsHeight[0] += (listView.getDividerHeight() * itemsCount) - 1;
                }
                calculated[0] = true;
            }
        });

        long startTime = System.currentTimeMillis();
        while (!calculated[0]) {
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT) {
                verbose("Timeout while calculating ListView scrollable height...");
                break;
            }
        }

        return allItemsHeight[0];
    }

    private View getListViewChild(final ListView listView, int position) {
        // The adapter position is turned into a child index by subtracting the first visible
        // position. Until that child exists, the list is scrolled down by one list height; the
        // loop exits only when a child is returned.
        View childView = null;
        while (childView == null) {
            childView = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (childView == null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    listView.scrollListBy(listView.getHeight());
                }
            }
        }
        return childView;
    }

    protected int getGridViewFullScrollableHeight(Activity activity, final GridView gridView) {
        final int[] allItemsHeight = {0};
        // Column count and width are read on the calling thread, before the measuring work is
        // posted.
        final int numColumns = gridView.getNumColumns();
        final int columnWidth;
        // API 16 adds getColumnWidth; older versions read the private mColumnWidth field, and
        // lookup failures are rethrown as RuntimeException.
        if (Build.VERSION.SDK_INT >= 16) {
            columnWidth = gridView.getColumnWidth();
        } else {
            try {
                Field field = GridView.class.getDeclaredField("mColumnWidth");
                field.setAccessible(true);
                Integer value = (Integer) field.get(gridView);
                field.setAccessible(false);
                columnWidth = value;
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        final boolean[] calculated = {false};

        // Each adapter item is built fresh, with a null convertView, and measured at the exact
        // column width with unbounded height, so the result does not depend on which rows are on
        // screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gridView.getAdapter() != null) {
                    int itemsCount = gridView.getAdapter().getCount();
                    boolean isRowPassed = true;
                    for (int i = 0; i < itemsCount; i++) {
                        View childView = gridView.getAdapter().getView(i, null, gridView);
                        childView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
                        // Each full row adds the height of its last item. Example: 7 items in 3
                        // columns add items 2 and 5, and then item 4 for the partial row.
                        if ((i + 1) % numColumns == 0) {
                            allItemsHeight[0] += childView.getMeasuredHeight();
                        }
                        // The partial last row is added once, using the first item after which
                        // fewer than numColumns items remain, and only when the count is not a
                        // multiple of numColumns.
                        int availableItems = itemsCount - (i + 1);
                        if (availableItems != 0 && ((availableItems) < numColumns) && isRowPassed
                                && itemsCount % numColumns != 0) {
                            allItemsHeight[0] += childView.getMeasuredHeight();
                            isRowPassed = false;
                        }
                    }
                }
                calculated[0] = true;
            }
        });

        // Same spin-wait as for ListView; with no adapter the result is 0.
        long startTime = System.currentTimeMillis();
        while (!calculated[0]) {
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT) {
                verbose("Timeout while calculating GridView scrollable height...");
                break;
            }
        }

        return allItemsHeight[0];
    }

    /**
     * Used for receiving State of the Application for Screen Snapshot
     */
    protected Bitmap getViewPortScreenshot(final Activity activity, boolean hideCaret,
                                           boolean includeAllLayers, ScreenshotMode screenshotMode) {
        // The bitmap is sized to the decor view, so the screenshot covers the whole window, bars
        // included.
        final View decorView = getDecorView(activity);
        // Cursor hiding is posted before any capture, so a background caller gets it applied
        // before a posted draw runs.
        if (hideCaret) {
            disableCursors(decorView);
        }
        Bitmap bitmap;

        bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        //Only API >= 26 is supported by screenshot by PixelCopy class
        if (Build.VERSION.SDK_INT >= 26 && screenshotMode == ScreenshotMode.PIXEL_COPY) {
            // PixelCopy is used only on API 26 and above in PIXEL_COPY mode; every other case,
            // including PIXEL_COPY on older devices, draws the decor view.
            log("Using ScreenshotMode.PIXEL_COPY");
            // The copy listener runs on a dedicated HandlerThread and stops it, so waiting below
            // works on any calling thread.
            HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final boolean[] copied = {false};
            PixelCopy.request(
                    activity.getWindow(),
                    bitmap,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            copied[0] = copyResult == PixelCopy.SUCCESS;
                            handlerThread.quitSafely();
                            countDownLatch.countDown();
                        }
                    },
                    new Handler(handlerThread.getLooper())
            );
            // A timeout after 3 s or a non-SUCCESS result is reported as an InterruptedException,
            // which the catch rethrows as RuntimeException.
            try {
                // equivalent of Thread.sleep() but interruptable
                if (!countDownLatch.await(3, TimeUnit.SECONDS) || !copied[0]) {
                    throw new InterruptedException("Waiting for pixelCopy timed out or the copy failed");
                }
            } catch (InterruptedException e) {
                mLogger.log("Waiting for PixelCopy interrupted");
                e.printStackTrace();
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        } else { // DECOR_VIEW, or PIXEL_COPY below API 26
            log("Using DecorView screenshot");
            // On the main thread the decor view is drawn directly, because a posted runnable could
            // not run while this thread waited.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                decorView.draw(new Canvas(bitmap));
            } else {
                // Draw exceptions are only logged, so the bitmap may come back partly drawn; only
                // a 10 s timeout raises an error.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                final Bitmap finalBitmap = bitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decorView.draw(new Canvas(finalBitmap));
                        } catch (Exception e) {
                            mLogger.log("Draw on canvas encountered exception:");
                            e.printStackTrace();
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                });
                try {
                    // equivalent of Thread.sleep() but interruptable
                    if (!countDownLatch.await(10, TimeUnit.SECONDS)) {
                        throw new InterruptedException("Waiting time of: 10sec for Canvas.draw() elapsed");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
            }
        }

        // Each dialog and popup is laid over a shade layer; when both are present, two shade
        // layers stack.
        if (includeAllLayers) {
            View dialogView = getDialogView();
            int[] decorViewLocation = new int[2];
            decorView.getLocationOnScreen(decorViewLocation);
            if (dialogView != null) {
                if (hideCaret) {
                    disableCursors(dialogView);
                }
                int[] dialogLocation = new int[2];
                dialogView.getLocationOnScreen(dialogLocation);
                bitmap = overlay(bitmap, getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()), 0, 0);
                // Example: a dialog on screen at 100, 600 with 24 px padding and the decor view at
                // 0, 0 is drawn at 124, 624, which lines up with the padding crop in
                // getDialogBitmap.
                bitmap = overlay(bitmap,
                        getDialogBitmap(dialogView),
                        dialogLocation[0] + dialogView.getPaddingLeft() - decorViewLocation[0],
                        dialogLocation[1] + dialogView.getPaddingTop() - decorViewLocation[1]);
            }

            // Popups get the same treatment as dialogs, but their cursors are not hidden first.
            View popupView = getPopupView();
            if (popupView != null) {
                int[] popupLocation = new int[2];
                popupView.getLocationOnScreen(popupLocation);
                bitmap = overlay(bitmap, getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()), 0, 0);
                bitmap = overlay(bitmap,
                        getDialogBitmap(popupView),
                        popupLocation[0] + popupView.getPaddingLeft() - decorViewLocation[0],
                        popupLocation[1] + popupView.getPaddingTop() - decorViewLocation[1]);
            }
        }

        return bitmap;
    }

    /**
     * Prefers the localized label resource, then the non-localized label, and otherwise returns an
     * empty string.
     */
    @Override
    public String getAppName(Activity activity, ApplicationInfo applicationInfo) {
        int stringId = applicationInfo.labelRes;
        return stringId != 0
                ? activity.getString(stringId)
                : applicationInfo.nonLocalizedLabel != null
                ? applicationInfo.nonLocalizedLabel.toString() : "";
    }

    /**
     * Stores the provider that getConfiguration and getParentBranchBaselineSavedBefore read.
     */
    @Override
    public void setConfigurationProvider(IConfigurationProvider configProvider) {
        this.mConfigurationProvider = configProvider;
    }


    /**
     * Without a provider, every call returns a new default Configuration, so changes made to it
     * are not kept.
     */
    @Override
    public IConfigurationGetter getConfiguration() {
        return mConfigurationProvider == null ? new Configuration() : mConfigurationProvider.get();
    }

    /**
     * From API 23 the runtime grant is checked on the current activity; below that, storage
     * permission is granted at install time, so true is returned.
     */
    @Override
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getCurrentActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                log("Storage permission for debug screenshot is granted");
                return true;
            } else {
                log("Storage permission is revoked, debug screen shot won't work");
                return false;
            }
        } else { //permission is automatically granted on sdk < 23 upon installation
            log("Storage permission for debug screenshot is granted");
            return true;
        }
    }

    /**
     * A configured merge-base timestamp wins and is formatted by GeneralUtils.toISO8601DateTime.
     * Otherwise the static APPLITOOLS_SCM_MERGE_BASE_TIME field of the app's BuildConfig is read,
     * and any lookup failure leaves null.
     */
    @Override
    public String getParentBranchBaselineSavedBefore() {
        String parentBranchBaseLineSavedBefore = null;

        if (mConfigurationProvider != null
                && mConfigurationProvider.get().getGitMergeBaseTimestamp() != null) {
            parentBranchBaseLineSavedBefore = GeneralUtils.toISO8601DateTime(
                    mConfigurationProvider.get().getGitMergeBaseTimestamp()
            );
        } else {
            try {
                // Without a current activity a fixed package name is used, so the BuildConfig
                // lookup goes to that name instead.
                String currentPackageName = getCurrentActivity() == null
                        ? "no.package.name"
                        : getCurrentActivity().getPackageName();
                Class<?> buildConfigClass = Class.forName(currentPackageName + ".BuildConfig");
                Field parentBranchBaseLineSavedBeforeField =
                        buildConfigClass.getDeclaredField("APPLITOOLS_SCM_MERGE_BASE_TIME");
                parentBranchBaseLineSavedBeforeField.setAccessible(true);
                // The field is static, so the object passed to get is not used for the read.
                parentBranchBaseLineSavedBefore = (String) parentBranchBaseLineSavedBeforeField
                        .get(buildConfigClass);
            } catch (NoSuchFieldException
                    | ClassNotFoundException
                    | IllegalAccessException ignored) {
            }
        }

        return parentBranchBaseLineSavedBefore;
    }

    /**
     * The BuildConfig package name is read from the build_config_package string resource, and its
     * GIT_LOG_LATEST_COMMIT_INFO value is split on commas. The first two trimmed parts become the
     * LatestCommitInfo.
     */
    @Override
    public LatestCommitInfo getLatestCommitInfo() {
        mLogger.log("Getting latest commit info - Start.");
        LatestCommitInfo latestCommitInfo = null;

        try {
            Context context = getCurrentActivity();
            int resId = context.getResources().getIdentifier("build_config_package", "string", context.getPackageName());
            Class<?> buildConfigClass = Class.forName(context.getString(resId) + ".BuildConfig");
            mLogger.log("Getting latest commit info - buildConfigClass: " + buildConfigClass.getName());

            Field gitLogLatestCommitInfoField =
                    buildConfigClass.getDeclaredField("GIT_LOG_LATEST_COMMIT_INFO");
            gitLogLatestCommitInfoField.setAccessible(true);
            String gitLogLatestCommitInfo = (String) gitLogLatestCommitInfoField
                    .get(buildConfigClass);

            String[] gitLogParts = gitLogLatestCommitInfo.split(",");
            // Example: "a1b2, x" gives "a1b2" and "x"; further parts are ignored, and fewer than
            // two parts throw inside the try.
            latestCommitInfo = new LatestCommitInfo(gitLogParts[0].trim(), gitLogParts[1].trim());

            mLogger.log("Getting latest commit info - Done. " +
                    "latestCommitInfo = " + gitLogLatestCommitInfo);
        } catch (Exception e) {
            // Every failure, from a missing resource to a short value, ends here and null is
            // returned.
            Log.e(TAG, "Error Getting latest commit info from git log: " + e);
        }
        return latestCommitInfo;
    }

    /**
     * Called from the constructor, before a subclass's own field initializers have run.
     */
    protected abstract void permissionVerification();

    /**
     * Subclass hook for the status bar height; -1 tells getStatusBarHeight to measure from the
     * window instead.
     */
    protected int getStatusBarHeightFromNotificationPanel() {
        return -1;
    }

    /*
        Returns insets representing occupied space by status bar, navigation bar and floating views
        for a given scrollable view (usually a scrollable parent).
    */
    @Override
    public Insets estimateScrollingViewInsets(final Activity activity,
                                              final View scrollingView,
                                              final int overlapTop,
                                              final int overlapBottom) {
        // Starts from the view's padding, or the requested overlap when larger, on top and bottom.
        // It then folds in the status bar, the navigation bar and overlapping sibling views with
        // Insets.max.
        if (scrollingView == null) {
            return Insets.NONE;
        }

        Insets insets = Insets.of(scrollingView.getPaddingLeft(),
                Math.max(scrollingView.getPaddingTop(), overlapTop),
                scrollingView.getPaddingRight(),
                Math.max(scrollingView.getPaddingBottom(), overlapBottom));

        // The global visible rect is the reference area every bar and floating view is tested
        // against.
        Rect scrollableRect = new Rect();
        scrollingView.getGlobalVisibleRect(scrollableRect);

        // Check system status bar
        if (Build.VERSION.SDK_INT >= 21) { //Lollipop
            Rect statusBarRect = new Rect();
            // A missing status bar background view makes findViewById return null; the resulting
            // NullPointerException is caught and skips this check.
            try {
                View systemStatusBar = activity.findViewById(android.R.id.statusBarBackground); //Lollipop
                systemStatusBar.getGlobalVisibleRect(statusBarRect);
                // Rect.intersect shrinks statusBarRect to the overlap, so only the part of the
                // status bar that covers the view becomes the top inset.
                if (statusBarRect.intersect(scrollableRect)) {
                    insets = Insets.max(insets, Insets.of(0, statusBarRect.height(), 0, 0));
                }
            } catch (NullPointerException e) {
                //no status bar found
            }
        }

        // Check system navigation bar (e.g: 3 buttons or gestures)
        if (Build.VERSION.SDK_INT >= 21) { //Lollipop
            Rect navigationBarRect = new Rect();
            View navBar = activity.findViewById(android.R.id.navigationBarBackground);
            if (navBar != null) {
                navBar.getGlobalVisibleRect(navigationBarRect);
                if (navigationBarRect.intersect(scrollableRect)) {
                    Insets navigationBarInsets;
                    // After intersect the rect is only the overlap. A wider-than-tall overlap
                    // counts as a bottom inset, for example 1080x126 gives a bottom of 126; a tall
                    // one at x 0 counts as a left inset, and otherwise as a right inset.
                    if (navigationBarRect.height() < navigationBarRect.width()) {
                        // Horizontal navigation bar is treated as a bottom one
                        navigationBarInsets = Insets.of(0, 0, 0, navigationBarRect.height());
                    } else {
                        if (navigationBarRect.left == 0) {
                            navigationBarInsets = Insets.of(navigationBarRect.width(), 0, 0, 0);
                        } else {
                            navigationBarInsets = Insets.of(0, 0, navigationBarRect.width(), 0);
                        }
                    }
                    insets = Insets.max(insets, navigationBarInsets);
                }
            } else {
                // No navigation bar view found, estimate it from the system resources
                Point screenSize = getRealScreenSize(activity);
                // Without a bar view, the bar is assumed along the bottom in portrait and along
                // the right edge otherwise, sized from the system dimension.
                int navBarHeight = getNavigationBarHeightFromConfiguration(activity);
                int orientation = activity.getResources().getConfiguration().orientation;
                Rect navBarRect = orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                        ? new Rect(0, screenSize.y - navBarHeight, screenSize.x, screenSize.y)
                        : new Rect(screenSize.x - navBarHeight, 0, screenSize.x, screenSize.y);
                // Rect.intersects does not change either rect, so the full resource height is used
                // as the inset.
                if (Rect.intersects(navBarRect, scrollableRect)) {
                    Insets navigationBarInsets = orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ?
                            Insets.of(0, 0, 0, navBarHeight) : Insets.of(0, 0, navBarHeight, 0);
                    insets = Insets.max(insets, navigationBarInsets);
                }
            }
        }

        // Check any possible floating views and sticky headers in scrollable view
        // that get overlapped by other views and might scroll but still overlaps with some
        // part of screen
        Insets floatingViewsInsets = estimateFloatingViewsInsets(scrollingView);
        // Floating insets that would leave less than MINIMAL_SCROLLING_GAP are dropped. Example:
        // view height 800 with floating top 400 and bottom 350 gives 750, which exceeds 700, so
        // only the bar and padding insets are returned.
        if ((scrollingView.getHeight() - MINIMAL_SCROLLING_GAP) <
                (floatingViewsInsets.top + floatingViewsInsets.bottom)) {
            mLogger.log("Floating view insets result with fully overlapping scrollable height: "
                    + floatingViewsInsets);
            return insets;
        }
        mLogger.log("Estimated floating insets: " + floatingViewsInsets);
        return Insets.max(insets, floatingViewsInsets);
    }

    // Check for any possible floating views and sticky headers in scrollable view
    // who might overlap with other elements and should have be ignored during scroll
    private Insets estimateFloatingViewsInsets(View scrollableView) {
        // The walk starts at the direct parent of the scrolling view.
        if (scrollableView == null) {
            return Insets.NONE;
        }
        // Checks the siblings of the scrolling view, then of each ancestor in turn, for views that
        // overlap it.
        return estimateFloatingViewsInsets(scrollableView, scrollableView.getParent());
    }

    private Insets estimateFloatingViewsInsets(View scrollableView, ViewParent currentView) {
        // The walk stops at an ancestor whose parent is not a ViewGroup, so the topmost ViewGroup
        // in the hierarchy is not scanned.
        if (currentView == null || !(currentView.getParent() instanceof ViewGroup)) {
            return Insets.NONE;
        }
        // A hidden ancestor returns before the recursion, so nothing above it is examined either.
        ViewGroup parentViewGroup = (ViewGroup) currentView;
        if (parentViewGroup.getVisibility() != View.VISIBLE) {
            // ViewGroup is hidden, so overlapping views won't be visible
            return Insets.NONE;
        }

        Rect originalRect = new Rect();
        scrollableView.getGlobalVisibleRect(originalRect);

        Insets insets = Insets.NONE;
        // At upper levels the branch that holds the scrolling view also appears among the
        // children; the contains check below skips it.
        for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
            View childView = parentViewGroup.getChildAt(i);
            // Skip our logger view to avoid false positives
            // OR skip views such as infobar of Appium native context
            if (childView == scrollableView ||
                    isViewIgnoredForFloatingEstimation(childView)) {
                continue;
            }
            Rect childRect = new Rect();
            childView.getGlobalVisibleRect(childRect);
            // A child that covers the whole scrolling area is a container, not an overlay, so it
            // adds no inset.
            if (childRect.contains(originalRect)) {
                // Avoid false positives from views like containers
                mLogger.log("Floating estimation skipping view: " + childView + " since " +
                        "it contains the scrollable view");
            } else {
                if (childRect.intersect(originalRect)) {
                    // childRect is now the intersection. Example: scrolling area 200..1200 and
                    // header 150..300 give an intersection of 200..300, a topInset of 100 and a
                    // bottomInset of 1000.
                    int topInset = childRect.bottom - originalRect.top;
                    int bottomInset = originalRect.bottom - childRect.top;
                    // When the overlap leaves under MINIMAL_SCROLLING_GAP of height either way,
                    // the view covers nearly the full height and is measured sideways instead.
                    if ((Math.max(
                            originalRect.height() - topInset,
                            originalRect.height() - bottomInset) < MINIMAL_SCROLLING_GAP)) {
                        // The intersecting view covers almost the whole scrollable height,
                        // so treat it as a side inset
                        mLogger.log("ChildView rect: " + childRect +
                                " covering significant scrolling part of scrollable view");
                        int leftInset = childRect.right - originalRect.left;
                        int rightInset = originalRect.right - childRect.left;
                        // The side leaving more visible width wins; an overlap at the left edge
                        // gives a left inset of its width.
                        if ((originalRect.width() - leftInset) > (originalRect.width() - rightInset)) {
                            insets = Insets.max(insets, Insets.of(leftInset, 0, 0, 0));
                        } else {
                            insets = Insets.max(insets, Insets.of(0, 0, rightInset, 0));
                        }
                    } else {
                        // In the header example, 1000 - 100 = 900 beats 1000 - 1000 = 0, so a top
                        // inset of 100 is recorded.
                        if ((originalRect.height() - topInset) >
                                (originalRect.height() - bottomInset)) {
                            insets = Insets.max(insets, Insets.of(0, topInset, 0, 0));
                        } else { // Consider it being bottom inset
                            insets = Insets.max(insets, Insets.of(0, 0, 0, bottomInset));
                        }
                    }
                }
            }
        }
        // Also check recursively for all other parents/grandparents etc
        return Insets.max(insets, estimateFloatingViewsInsets(scrollableView, currentView.getParent()));
    }

    /**
     * Views that are null or not VISIBLE are skipped, as are views whose description or tag holds
     * either of the two marker substrings.
     */
    private boolean isViewIgnoredForFloatingEstimation(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return true;
        }
        // String.valueOf turns a missing description or tag into the text "null", so the checks
        // below never see a null.
        String[] tags = new String[]{
                String.valueOf(view.getContentDescription()),
                String.valueOf(view.getTag())
        };
        for (String tag : tags) {
            if (tag.contains("EyesAppium") || tag.contains("Applitools")) {
                mLogger.log("Floating estimation ignoring view: "
                        + view + " with tags: " + Arrays.toString(tags));
                return true;
            }
        }
        return false;
    }

    // Navigation bar height as defined by the system resources for the current orientation
    @SuppressLint("InternalInsetResource")
    protected int getNavigationBarHeightFromConfiguration(Context context) {
        // Looks up the framework dimension by name for the current orientation; the
        // NullPointerException catch returns 0.
        Resources resources = context.getResources();
        int orientation = resources.getConfiguration().orientation;
        int navBarHeight = 0;
        try {
            navBarHeight = resources.getDimensionPixelSize(
                    resources.getIdentifier(
                            orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                                    ? "navigation_bar_height"
                                    : "navigation_bar_height_landscape",
                            "dimen", "android"));
        } catch (NullPointerException npe) {
            return navBarHeight;
        }
        return navBarHeight;
    }

    /*
        Returns true if given view's top or bottom content part is under status bar or navigation bar
        for given bars and false otherwise.
        Bars flags: 1 - status bar, 2 - navigation bar.
    */
    @Override
    public boolean isContentUnderBars(Activity activity, int bars) {
        // The content view's screen position is compared with the status bar height and with the
        // real display height minus the navigation bar dimension.
        View contentView = getContentView(activity);
        Point realScreenSize = getRealScreenSize(activity);
        int[] location = new int[2];

        contentView.getLocationOnScreen(location);
        boolean underStatusBar = location[1] < getStatusBarHeight(activity);
        // Example: real height 2340, navigation bar 126, content top 0 and height 2340 give a
        // bottom of 2340, above 2214, so the content is under the navigation bar; a top of 0 is
        // also below a status bar height of 63.
        boolean underNavBar = (location[1] + contentView.getHeight()) >
                realScreenSize.y - getNavigationBarHeightFromConfiguration(activity);

        // With both flags set, both conditions must hold; with one flag, only that condition is
        // checked; any other value returns false.
        if ((bars & (NAVIGATION_BAR | STATUS_BAR)) == (NAVIGATION_BAR | STATUS_BAR)) {
            return underNavBar && underStatusBar;
        } else if ((bars & STATUS_BAR) == STATUS_BAR) {
            return underStatusBar;
        } else if ((bars & NAVIGATION_BAR) == NAVIGATION_BAR) {
            return underNavBar;
        }
        return false;
    }

    @Override
    public View getContentView(Activity activity) {
        // The content frame of the activity's window, where the app's layout is placed.
        return activity.findViewById(android.R.id.content);
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        // Reads the default display of the current activity's window manager, unlike
        // getScreenHeight, which goes through ComponentsUtils.
        Context context = getCurrentActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
}
