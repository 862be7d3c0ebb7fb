/*
 * Takes screenshots of an Android activity and measures system bars, list heights and grid
 * heights. getViewPortScreenshot draws the decor view into a bitmap, or uses PixelCopy on API 26+
 * when the PIXEL_COPY_SCREENSHOT feature is set. captureViewportScreenshot then may lay dialog and
 * popup bitmaps over a darkened copy, crops away bar areas, and paints TextureView and ExoPlayer
 * surface content back on top. Drawing work is handed to the UI thread through runOnUiThread, and
 * the calling thread blocks on latches or spins on one-element flag arrays that the posted
 * runnables set. setLogger and setFeatures store state that later captures read.
 */
package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
 * Implements the shared capture logic, leaving map handling to subclasses through
 * checkActivityForGoogleMaps.
 */
public abstract class BaseComponentsProvider implements IComponentsProvider {

    private static final String TAG = BaseComponentsProvider.class.getSimpleName();
    /**
     * Upper bound in milliseconds for the ExoPlayer surface waits: first for a surface callback,
     * then for the PixelCopy result.
     */
    public static final int DEFAULT_MATCH_TIME = 30000;
    /**
     * Upper bound in milliseconds for every other busy-wait here: decor view readiness,
     * TextureView availability, and the ListView and GridView measuring passes.
     */
    protected final int SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT = 10000;

    /**
     * May be null until setLogger runs; log and verbose check for that before writing.
     */
    protected Logger mLogger;
    /**
     * Filled only by setFeatures; the capture path here checks it only for PIXEL_COPY_SCREENSHOT.
     */
    protected List<Feature> mFeatures = new ArrayList<>();

    public void setLogger(Logger logger) {
        this.mLogger = logger;
    }

    /**
     * @param view - view that you want to determine whether it is ready
     */
    private void waitWhileViewIsReady(final View view) {
        // The loop spins until the posted runnable has run or 10000 ms pass. On the main thread
        // the posted runnable cannot run while this thread waits, so it returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) { return; }
        final AtomicBoolean isReady = new AtomicBoolean(false);

        // View.post queues the runnable on the UI thread and runs it once the view is attached and
        // the queue reaches it, so the flag marks that the view is ready.
        view.post(new Runnable() {
            @Override
            public void run() {
                isReady.set(true);
            }
        });

        long startTime = System.currentTimeMillis();
        // The spin has no sleep. On timeout it only logs, and the caller goes on with the view as
        // it is.
        while (!isReady.get()) {
            long passedTime = System.currentTimeMillis() - startTime;

            if (passedTime > SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT) {
                log("Decor View do not located on the screen yet");
                break;
            }
        }
    }

    @Override
    public View getDecorView(Activity activity) {
        // Off the main thread this call can block for up to SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT
        // ms before returning the decor view.
        View decorView = activity.getWindow().getDecorView();
        waitWhileViewIsReady(decorView);

        return decorView;
    }

    /**
     * @param context - application context
     * @return bottom navigation bar height in pixels
     */
    public int getBottomNavigationBarHeight(Context context) {
        // Display.getSize excludes system decorations while the real size includes them, so the
        // gap between the two is the navigation bar.
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right, so there is no bar at the bottom
        if (appUsableSize.x < realScreenSize.x) {
            // A narrower usable width means the bar sits at the side, for example usable 1794x1080
            // against real 1920x1080 in landscape, so 0 is returned.
            return 0;
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            // Example: usable 1080x1794 against real 1080x1920 gives 1920 - 1794 = 126 pixels. The
            // Point is built only to read back that difference.
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y;
        }

        // navigation bar is not present
        return new Point().y;
    }

    /**
     * Returns the display size without system decorations, the counterpart of getRealScreenSize.
     */
    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // API 17 added getRealSize. Older versions call the raw size getters by reflection, and if
        // that fails size stays 0x0, so getBottomNavigationBarHeight then reports 0.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {/* Nothing to do*/}
        }

        return size;
    }

    /**
     * @param view - view that you want to get activity
     * @return Context of view casted to Activity
     */
    protected Activity getActivityFromViewContext(View view) {
        // On Nougat and up, any view other than a popup's decor view resolves its activity through
        // the content root's context. This branch returns whatever scanForActivity gives, null
        // included; only the other branch throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !view.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")) {
            /*
* If build is Nougat and up then get content activity by finding window
* and get its context
*/
            View contentRootView = view.findViewById(Window.ID_ANDROID_CONTENT);
            Context decorViewContext = contentRootView.getContext();
            return scanForActivity(decorViewContext);
        } else {
            Activity activity = scanForActivity(view.getContext());
            if (activity != null) {
                return activity;
            } else {
                throw new IllegalStateException("Could not get activity!");
            }
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. A null
     * context, or one that is neither Activity nor ContextWrapper, gives null.
     */
    private Activity scanForActivity(Context context){
        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity)context;
        else if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)context).getBaseContext());

        return null;
    }

    /**
     * @param context - application context for getting resources
     * @return height of the status bar
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the resource is missing, so the height then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        if (context instanceof Activity) {
            // For an activity, the status bar height is kept only when decor height equals
            // navigation bar height plus screen height. Example: 1920 - 126 - 1794 = 0 keeps it. A
            // decor of 1794 gives -126, so 0 is returned.
            result = ((Activity) context).getWindow().getDecorView().getHeight() - getBottomNavigationBarHeight(context) - getScreenHeight((Activity) context) != 0 ? 0 : result;
        }
        return result;
    }

    /**
     * @param activity - activity whose display is measured
     * @return screen height in pixels
     */
    public int getScreenHeight(Activity activity) {
        // heightPixels from ComponentsUtils.getDisplayMetrics. captureViewportScreenshot uses it
        // as the crop height.
        return ComponentsUtils.getDisplayMetrics(activity).heightPixels;
    }

    /**
     * @param activity         - activity from which you want to capture screenshot
     * @param withStatusBar    - whether the status bar area is kept in the screenshot
     * @param withActionBar    - if withStatusBar is false, whether the action bar area is kept
     * @param includeAllLayers - whether shown dialogs and popups are drawn on top of the screenshot
     * @param hideCaret        - whether text cursors are hidden before capturing
     * @return bitmap of screenshot
     */
    @Override
    public Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar, boolean withActionBar, boolean includeAllLayers, boolean hideCaret) {
        // The base bitmap covers the whole decor view. Later steps may replace it with new bitmaps
        // but never resize it.
        Bitmap bitmap = getViewPortScreenshot(activity, hideCaret);

        // Each layer adds a full-size darkened layer first and then the content at its screen
        // position, so a dialog and a popup together darken the activity twice.
        if (includeAllLayers) {
            View dialogView = getDialogView();
            if (dialogView != null) {
                //If some dialogs are shown, they should be recognized as part of activity view
                //and they should be on the top of the decor view screenshot

                Bitmap overlayForegroundBmp;
                if (hideCaret) {
                    disableCursors(dialogView);
                }
                int[] dialogLocation = new int[2];
                dialogView.getLocationOnScreen(dialogLocation);
                Bitmap overlayBackgroundBmp = getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight());
                overlayForegroundBmp = getDialogBitmap(dialogView);
                bitmap = overlay(bitmap, overlayBackgroundBmp, 0, 0);
                // The dialog content is placed at its screen location shifted by its padding,
                // because getDialogBitmap has cropped the padding off.
                bitmap = overlay(bitmap, overlayForegroundBmp, dialogLocation[0] + dialogView.getPaddingLeft(), dialogLocation[1] + dialogView.getPaddingTop());
            }
            View popupView = getPopupView();
            if (popupView != null) {
                int[] popupLocation = new int[2];
                Bitmap overlayForegroundBmp;
                popupView.getLocationOnScreen(popupLocation);

                Bitmap overlayBackgroundBmp = getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight());
                overlayForegroundBmp = getDialogBitmap(popupView);

                bitmap = overlay(bitmap, overlayBackgroundBmp, 0, 0);
                bitmap = overlay(bitmap, overlayForegroundBmp, popupLocation[0] + popupView.getPaddingLeft(), popupLocation[1] + popupView.getPaddingTop());
            }
        }
        // The decor view's screen offset moves the crop window when the window does not start at
        // screen top.
        int[] location = new int[2];
        getDecorView(activity).getLocationOnScreen(location);
        int screenHeight = getScreenHeight(activity);

        Bitmap resultBitmap;
        if (withStatusBar) {
            // Keeps the top screenHeight rows. createBitmap throws if the bitmap is shorter than
            // screenHeight.
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), screenHeight);
        } else {
            // The rows cut off are the status bar height, plus the app bar height when the action
            // bar is dropped too.
            int offsetHeight = getStatusBarHeight(activity);

            if (!withActionBar) {
                offsetHeight += getApplicationBarHeight(activity);
            }

            // Example: screen 1794, status 63, app bar 147, location[1] 0 gives offset 210, so
            // 1584 rows are taken from y 210 when they fit in the bitmap. If they don't fit, an
            // uncropped copy is made.
            if ((screenHeight - offsetHeight + location[1]) <= bitmap.getHeight()) {
                resultBitmap = Bitmap.createBitmap(bitmap, 0, offsetHeight - location[1], bitmap.getWidth(), screenHeight - offsetHeight + location[1]);
            } else {
                resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        }
        // These three draw in place onto resultBitmap. Their content is absent from a decor-view
        // drawing, and later draws cover earlier ones where they overlap.
        checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, resultBitmap);
        checkActivityForTextureView(activity, withStatusBar, withActionBar, resultBitmap);
        checkActivityExoPlayerView(activity, withStatusBar, withActionBar, resultBitmap);
        return resultBitmap;
    }

    @Override
    public Bitmap getBitmapFromView(View view, boolean hideCaret) {
        // The blank bitmap matches the view's current size. createBitmap throws for a zero width
        // or height, for example on a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint backgroundPaint = new Paint();

        mLogger.verbose("View is instance of " + view.getClass().getName());

        // A TextureView's content comes from getBitmap rather than draw. The wait spins up to
        // SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT ms for the view to become available, and the
        // result is black if it never does.
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;

            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime <= SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT && !textureView.isAvailable()) {/* waiting* - while not too long time out*/ }

            if (textureView.isAvailable()) {
                verbose("TextureView is available for rendering.");
                // Replaces the blank canvas bitmap with the texture's own copy.
                bitmap = textureView.getBitmap();
            } else {
                backgroundPaint.setColor(Color.BLACK);
                backgroundPaint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(backgroundPaint);
                verbose("TextureView is not available for rendering.");
            }
        } else if (view instanceof ViewGroup) {

            // Posted cursor changes are queued on the UI thread ahead of the draw runnable below,
            // so they take effect before drawing.
            if (hideCaret) disableCursors(view);

            backgroundPaint.setColor(Color.WHITE);
            backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(backgroundPaint);

            // runOnUiThread runs at once when already on the UI thread. Otherwise the latch holds
            // this thread until the draw runnable has finished, and finally counts it down even if
            // draw throws.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.draw(canvas);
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

            // TextureView children draw nothing useful onto this canvas, so each one's own bitmap
            // is painted over its position inside the group.
            checkForInnerViews((ViewGroup) view, bitmap);
        } else {
            if (hideCaret) disableCursor(view);

            backgroundPaint.setColor(Color.WHITE);
            backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(backgroundPaint);

            // Non-group views are drawn on the calling thread directly, over a white background.
            view.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public int[] getViewPositionAndSize(View view) {
        // Packs the result as [screenX, screenY, width, height].
        int[] res = new int[4];
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        res[0] = location[0];
        res[1] = location[1];
        res[2] = view.getWidth();
        res[3] = view.getHeight();
        return res;
    }

    @Override
    public Bitmap captureFrame(Activity activity, Region region, boolean hideCaret) {
        View decoderView = getDecorView(activity);
        Bitmap bitmap = getViewPortScreenshot(activity, hideCaret);
        // A region width of 0 means the full decor width. Height, left and top are used as given
        // and must fit inside the viewport bitmap, or createBitmap throws.
        int width = region.getWidth() == 0 ? decoderView.getWidth() : region.getWidth();
        return Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), width, region.getHeight());
    }

    protected abstract void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap originalScreenshot);

    /**
     * The player class is looked up by name, so without the ExoPlayer library it logs and the list
     * stays empty, and nothing is drawn.
     */
    private void checkActivityExoPlayerView(final Activity activity, boolean withStatusBar, boolean withActionBar, final Bitmap originalScreenshot) {
        List<View> views = new ArrayList<>();
        try {
            View decoderView = getDecorView(activity);
            List<Class<?>> types = new ArrayList<>();
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
            types.add(clazz);
            views = ViewsUtils.findAll((ViewGroup) decoderView, types);
        } catch (ClassNotFoundException ignored) {
            log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }
        if (!views.isEmpty()) {
            for (View view : views) {
                try {
                    // getVideoSurfaceView is called by reflection. Any reflection failure only
                    // logs and moves to the next player view.
                    Method getVideoSurfaceView = view.getClass().getMethod("getVideoSurfaceView");
                    final View videoSurfaceView = (View) getVideoSurfaceView.invoke(view);
                    final int[] location = new int[2];
                    videoSurfaceView.getLocationOnScreen(location);
                    if (videoSurfaceView instanceof SurfaceView) {
                        final SurfaceView surfaceView = (SurfaceView) videoSurfaceView;
                        // An existing surface gets no callback, so it counts as loaded and no
                        // callback is added. The callback removes itself once it fired.
                        final boolean[] isLoaded = {surfaceView.getHolder().getSurface().isValid()};

                        if (!isLoaded[0]) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Callbacks are added on the UI thread, and the flag is set from
                                // whichever callback comes first.
                                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        holder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                        long startTime = System.currentTimeMillis();

                                        // After a size change this spins for 3000 ms on the
                                        // callback's thread before marking the surface loaded.
                                        while (System.currentTimeMillis() - startTime <= 3000) {/* waiting* - while not too long time out*/ }

                                        holder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {
                                    }
                                });
                            }
                        });

                        // Waits up to DEFAULT_MATCH_TIME for a surface callback. On timeout this
                        // player is skipped and the next player view is tried.
                        if (!isLoaded[0]) {
                            long startTime = System.currentTimeMillis();
                            while (!isLoaded[0] && System.currentTimeMillis() - startTime <= DEFAULT_MATCH_TIME) {/* waiting* - while not too long time out*/ }

                            if (!isLoaded[0]) {
                                verbose("Failed to grab screenshot from SurfaceView");
                                continue;
                            } else {
                                verbose("Screenshot was grabbed from SurfaceView");
                            }
                        }

                        // The copy target matches the SurfaceView's size, and the flag is set by
                        // the PixelCopy listener.
                        final boolean[] isCaptured = {false};
                        final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);

                        // PixelCopy from a SurfaceView needs API 24. Below that, the method
                        // returns without drawing. The result is delivered on a dedicated thread,
                        // so the wait below also works on the main thread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
                            handlerThread.start();
                            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    isCaptured[0] = true;
                                    handlerThread.quitSafely();
                                }
                            }, new Handler(handlerThread.getLooper()));
                        } else {
                            verbose("Screenshots for SurfaceView is available from API 24 and above");
                            // Returning here skips every remaining player view, not only this one.
                            return;
                        }

                        long startTime = System.currentTimeMillis();
                        long passedTime = 0;
                        // Spins up to DEFAULT_MATCH_TIME ms for the listener. The copy result code
                        // is not checked, only that it arrived.
                        while (!isCaptured[0] && passedTime <= DEFAULT_MATCH_TIME) {
                            passedTime = System.currentTimeMillis() - startTime;
                        }

                        if (!isCaptured[0]) {
                            verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                            // A missed copy also returns from the whole method, unlike the
                            // surface-callback timeout, which only skips this view.
                            return;
                        }

                        Canvas originalCanvas = new Canvas(originalScreenshot);
                        // Screen y becomes a y in the cropped screenshot by subtracting the
                        // cut-off bars. Example: y 400, status 63, app bar 147, both flags false
                        // gives 190.
                        int top = location[1];
                        if (!withStatusBar) {
                            top -= getStatusBarHeight(activity);
                        }
                        if (!withStatusBar && !withActionBar) {
                            top -= getApplicationBarHeight(activity);
                        }
                        originalCanvas.drawBitmap(bitmap, location[0], top, null);
                    } else if (videoSurfaceView instanceof TextureView) {
                        // getBitmapFromView waits for the TextureView to become available and
                        // paints black if it does not.
                        Bitmap bitmap = getBitmapFromView(videoSurfaceView, true);

                        if (bitmap == null) continue;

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

    private void checkActivityForTextureView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap originalScreenshot) {
        // Covers every TextureView in the window, using the same bar-offset shift as the ExoPlayer
        // path.
        View decoderView = getDecorView(activity);

        List<Class<?>> types = new ArrayList<>();
        types.add(TextureView.class);
        List<View> views = ViewsUtils.findAll((ViewGroup) decoderView, types);

        if (!views.isEmpty()) {
            log(views.size() + " TextureView(s) were found");
            for (View view : views) {
                if (view instanceof TextureView) {
                    Bitmap bitmap = getBitmapFromView(view, true);
                    if (bitmap != null) {
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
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
     * For a group, every EditText descendant found by ViewsUtils.findAll gets its cursor hidden. A
     * single view is handled directly.
     */
    private void disableCursors(View view) {
        if (view instanceof ViewGroup) {
            List<Class<?>> types = new ArrayList<>();
            types.add(EditText.class);
            List<View> views = ViewsUtils.findAll((ViewGroup) view, types);
            for (View editText : views) {
                disableCursor(editText);
            }
        } else {
            disableCursor(view);
        }
    }

    /**
     * Only EditText is affected. The change is posted to the UI thread and not awaited, and it
     * relies on queue order to land before later posted draws.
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
     * Returns a new bitmap with the root's size and config. Overlay parts beyond its bounds are
     * clipped, and neither input is changed.
     */
    private Bitmap overlay(Bitmap rootBmp, Bitmap overlayBmp, int left, int top) {

        Bitmap bmOverlay = Bitmap.createBitmap(rootBmp.getWidth(), rootBmp.getHeight(), rootBmp.getConfig());

        Canvas canvas = new Canvas(bmOverlay);

        canvas.drawBitmap(rootBmp, new Matrix(), null);
        canvas.drawBitmap(overlayBmp, left, top, null);

        return bmOverlay;
    }

    private Bitmap getDialogBitmap(View dialogView) {
        Bitmap bitmap = getBitmapFromView(dialogView, true);
        // Crops the padding off every side. Example: a 1000x600 view with 24 padding all round
        // gives 952x552 taken from (24, 24). Padding that fills the view makes createBitmap throw.
        return Bitmap.createBitmap(bitmap, dialogView.getPaddingLeft(), dialogView.getPaddingTop(), dialogView.getWidth() - (dialogView.getPaddingLeft() + dialogView.getPaddingRight()), dialogView.getHeight() - (dialogView.getPaddingTop() + dialogView.getPaddingBottom()));
    }

    /**
     * A full-size translucent black layer, drawn under a dialog or popup to stand in for the dim
     * behind it.
     */
    private Bitmap getDarkenedBackground(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#82000000"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(backgroundPaint);
        return bitmap;
    }

    /**
     * Only TextureView children are handled in this pass.
     */
    private void checkForInnerViews(ViewGroup viewGroup, Bitmap originalBitmap) {
        checkForTextureView(viewGroup, originalBitmap);
    }

    /**
     * Positions are taken relative to viewGroup rather than the screen, because the bitmap's
     * origin is the group's top-left corner.
     */
    private void checkForTextureView(ViewGroup viewGroup, Bitmap originalBitmap) {
        List<Class<?>> types = new ArrayList<>();
        types.add(TextureView.class);
        List<View> views = ViewsUtils.findAll(viewGroup, types);

        if (!views.isEmpty()) {
            log(views.size() + " TextureView(s) were found");
            for (View view : views) {
                if (view instanceof TextureView) {
                    Bitmap bitmap = getBitmapFromView(view, true);
                    if (bitmap != null) {
                        Canvas originalCanvas = new Canvas(originalBitmap);
                        int[] location = getLocation(viewGroup, view);
                        originalCanvas.drawBitmap(bitmap, location[0], location[1], null);
                    }
                }
            }
        } else {
            log("TextureView(s) were not found");
        }
    }

    /**
     * getDrawingRect gives the target's bounds in its own coordinates, and
     * offsetDescendantRectToMyCoords adds each ancestor's offset up to parent. Example: left 20
     * inside a child at 100 gives 120 when nothing is scrolled.
     */
    private int[] getLocation(ViewGroup parent, View targetView) {
        Rect offsetViewBounds = new Rect();
        targetView.getDrawingRect(offsetViewBounds);

        parent.offsetDescendantRectToMyCoords(targetView, offsetViewBounds);
        return new int[]{offsetViewBounds.left, offsetViewBounds.top};
    }

    protected void log(String message) {
        if (mLogger != null)
            mLogger.log(message);
    }

    protected void verbose(String message) {
        if (mLogger != null)
            mLogger.verbose(message);
    }

    /**
     * Sums each adapter item's height, measured unconstrained on the UI thread with a fresh view
     * from getView(i, null, ...). Dividers and padding are not added. After a timeout the partial
     * sum is returned.
     */
    protected int getListViewFullScrollableHeight(Activity activity, final ListView listView) {
        final int[] allItemsHeight = {0};
        final boolean[] calculated = {false};

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int itemsCount = listView.getAdapter().getCount();
                for (int i = 0; i < itemsCount; i++) {
                    View childView = listView.getAdapter().getView(i, null, listView);
                    childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    allItemsHeight[0] += childView.getMeasuredHeight();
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

    protected int getGridViewFullScrollableHeight(Activity activity, final GridView gridView) {
        final int[] allItemsHeight = {0};
        // Item count, column count and column width are read on the calling thread before the
        // UI-thread pass.
        final int itemsCount = gridView.getAdapter().getCount();
        final int numColumns = gridView.getNumColumns();
        final int columnWidth;

        // getColumnWidth exists from Jelly Bean on. Older versions read the private mColumnWidth
        // field by reflection and wrap any failure in RuntimeException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = gridView.getColumnWidth();
        } else {
            try {
                Field field = GridView.class.getDeclaredField("mColumnWidth");
                field.setAccessible(true);
                columnWidth = (Integer) field.get(gridView);
                field.setAccessible(false);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        final boolean[] calculated = {false};

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean shouldAddHeight = true;
                for (int i = 0; i < itemsCount; i++) {
                    View childView = gridView.getAdapter().getView(i, null, gridView);
                    // Items are measured at the exact column width so that wrapping text gets its
                    // real height.
                    childView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
                    // The last item of each full row adds its height. Example: 6 items in 3
                    // columns add items 2 and 5, giving 2 rows.
                    if ((i + 1) % numColumns == 0) {
                        allItemsHeight[0] += childView.getMeasuredHeight();
                    }
                    int availableItems = itemsCount - (i + 1);
                    // An uneven tail adds one more height, once, when fewer than numColumns items
                    // remain. Example: 7 items in 3 columns add items 2, 4 and 5, giving 3
                    // heights.
                    if (availableItems != 0 && availableItems < numColumns && itemsCount % numColumns != 0) {
                        if (shouldAddHeight) {
                            allItemsHeight[0] += childView.getMeasuredHeight();
                            shouldAddHeight = false;
                        }
                    }
                }
                calculated[0] = true;
            }
        });
        // Waits up to SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT ms, and then returns whatever sum has
        // built up.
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

    private Bitmap getViewPortScreenshot(final Activity activity, boolean disableCaret) {
        // Cursors are hidden before drawing, and posted cursor changes run ahead of the posted
        // draw below.
        final View decorView = getDecorView(activity);
        if (disableCaret) disableCursors(decorView);
        final Bitmap bitmap;

        bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);

        // PixelCopy of a Window requires API 26, and it also needs the PIXEL_COPY_SCREENSHOT
        // feature. Otherwise the decor view is drawn in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mFeatures.contains(Feature.PIXEL_COPY_SCREENSHOT)) {
            log("Using Feature.PIXEL_COPY_SCREENSHOT");
            final boolean[] finished = {false};
            // The listener runs on its own HandlerThread, which it quits after firing, so the
            // caller can wait even on the main thread.
            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                public void onPixelCopyFinished(int copyResult) {
                    finished[0] = true;
                    handlerThread.quitSafely();
                }
            }, new Handler(handlerThread.getLooper()));
            // This wait has no time limit, and the bitmap is returned whatever copyResult reports.
            while (!finished[0]) {
                System.out.println("Wait");
            }
        } else {
            log("Using DecorView screenshot");
            // On the main thread draw runs directly; posting and awaiting there would block the
            // thread the runnable needs.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                decorView.draw(new Canvas(bitmap));
            } else {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                final Bitmap finalBitmap = bitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decorView.draw(new Canvas(finalBitmap));
                        } catch (Exception e) {
                            // A failed draw is swallowed, finally still releases the latch, and
                            // the bitmap comes back partly drawn or blank.
                            return;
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
            }
        }
        return bitmap;
    }

    @Override
    public void setFeatures(List<Feature> features) {
        // Replaces the stored features with the given list's elements, so later changes to the
        // caller's list have no effect here.
        mFeatures.clear();
        mFeatures.addAll(features);
    }
}
