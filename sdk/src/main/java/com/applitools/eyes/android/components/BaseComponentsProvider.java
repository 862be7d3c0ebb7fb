/*
 * Supplies the Android capture and measurement operations that subclasses build on. It renders the
 * activity window into a bitmap, either by PixelCopy or by drawing the decor view, crops away
 * system bars, and then pastes back content drawn separately: texture views, player surfaces, web
 * views, dialogs and popups. For scrolling views it captures frames step by step and stitches
 * them, using list and grid height estimates and insets derived from system bars and overlapping
 * sibling views. View work is handed to the UI thread with runOnUiThread while the calling thread
 * waits on a latch or spins on a flag with a time limit. Settings come from an optional
 * configuration provider and from the app's BuildConfig, read by reflection.
 */
package com.applitools.eyes.android.components;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.view.Surface;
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
import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.LatestCommitInfo;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.logger.Logger;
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
 * Subclasses provide permissionVerification and checkActivityForGoogleMaps, and may override the
 * status bar height hook.
 */
public abstract class BaseComponentsProvider implements IComponentsProvider{

    private static final String TAG = BaseComponentsProvider.class.getSimpleName();
    /**
     * Upper bound, in milliseconds, on the busy-wait for the list and grid height calculations; 1
     * * 60 * 1000 is 60000 ms.
     */
    protected static final int SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT = 1 * 60 * 1000; // 1 min;
    /**
     * Used in this class as the 30000 ms limit for waiting on player surfaces, on PixelCopy of a
     * player surface and on the snapshot library capture.
     */
    public static final int DEFAULT_MATCH_TIME = 30 * 1000; // 30 secs
    /**
     * Set by the constructor and replaceable through setLogger; log, verbose and logError skip
     * logging while it is null.
     */
    protected Logger mLogger;

    // Configuration of the test.
    private IConfigurationProvider mConfigurationProvider = null;

    // Minimal height that must stay scrollable after applying floating view insets
    private static final int MINIMAL_SCROLLING_GAP = 100;

    // The in-app snapshot library that grid rendering needs, reached by name so that it stays
    // optional.
    private static final String VHS_CAPTURE_CLASS = "com.applitools.android.vhs.VhsCapture";

    /**
     * Runs the subclass permission check first, then picks the logger, and only then reads
     * BuildConfig, because getBuildConfigField logs through mLogger outside its try block and
     * would fail on a null logger.
     */
    public BaseComponentsProvider(Logger logger) {
        permissionVerification();
        if (logger == null) {
            this.mLogger = new Logger();
        } else {
            this.mLogger = logger;
            Log.i(TAG, String.format("Using provided logger %s", logger));
        }
        this.mLogger.log(String.format("ComponentsProvider init. Applitools Espresso SDK Version %s", "5.3.0"));
        // Loads the mask values from the mask-values BuildConfig field with the detailed lookup
        // line off; a missing or empty field is handed over as null.
        mLogger.loadApplitoolsMaskValues(getBuildConfigField("APPLITOOLS_MASK_VALUES", false));
    }

    /**
     * Later calls to log, verbose and logError use the new logger, and they do nothing when it is
     * null.
     */
    @Override
    public void setLogger(Logger logger){
        this.mLogger = logger;
    }

    @Override
    public Logger getLogger(){
        return mLogger;
    }

    // Busy-waits until the view has processed a posted runnable or the timeout is out. The flag
    // is atomic: a plain field set on the main thread need not become visible to this loop.
    private void waitWhileViewIsReady(View view) {
        // On the main thread the posted runnable cannot run while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        // View.post queues the runnable until the view is attached and its queue reaches it, so
        // the flag also signals that the view is on screen.
        final AtomicBoolean isReady = new AtomicBoolean(false);
        view.post(new Runnable() {
            @Override
            public void run() {
                isReady.set(true);
            }
        });
        final long startTime = System.currentTimeMillis();
        // Spins without sleeping; after 10000 ms it only logs, and the caller goes on with a view
        // that may not be laid out yet.
        while (true){
            if(isReady.get()){
                break;
            }
            long passedTime = System.currentTimeMillis() - startTime;
            if(passedTime > 10000){
                log("Decor View do not located on the screen yet");
                break;
            }
        }
    }

    /**
     * Returns the window's decor view after waitWhileViewIsReady, so a caller off the main thread
     * gets a view whose queued work has run; on the main thread it returns at once.
     */
    @Override
    public View getDecorView(Activity activity){
        View decorView = activity.getWindow().getDecorView();
        waitWhileViewIsReady(decorView);
        return decorView;
    }

    /**
     * Compares the usable display size with the real size. A narrower usable width means the bar
     * sits at a side and the answer is 0; otherwise a shorter usable height gives the difference.
     * Example: real 1080x2400 and usable 1080x2274 give 126.
     */
    @Override
    public int getBottomNavigationBarHeight(Context context) {
        // Default value for navigation bar height is zero
        Point appUsableScreenSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

// navigation bar at the right, so none at the bottom
        if (appUsableScreenSize.x < realScreenSize.x) {
            return 0;
        }

// navigation bar at the bottom
        if (appUsableScreenSize.y < realScreenSize.y) {
            // The Point only carries the height difference; its y is the result.
            return new Point(appUsableScreenSize.x, realScreenSize.y - appUsableScreenSize.y).y;
        }

// navigation bar is not present
        return new Point().y;
    }

    /**
     * Display size as Display.getSize reports it, used as the app's usable area. The assert only
     * runs when assertions are enabled for the process.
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
     * Full physical display size including system bars. API 17 and later have getRealSize; older
     * releases reach getRawWidth and getRawHeight through reflection, and if a lookup fails the
     * Point keeps 0 for that part, so callers can get 0x0.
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
                Method getRawWidthMethod = Display.class.getMethod("getRawWidth");
                size.x = (Integer) getRawWidthMethod.invoke(display);

                Method getRawHeightMethod = Display.class.getMethod("getRawHeight");
                size.y = (Integer) getRawHeightMethod.invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {}
        }

        return size;
    }

    /**
     * Gets the activity the given view belongs to.
     *
     * @return the activity of the view.
     */
    protected Activity getActivityFromViewContext(View view) {

        // Below API 24, or for a popup's decor view matched by class name, the activity comes from
        // unwrapping the view's own context, and a miss throws IllegalStateException.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                view.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")){
            Activity activity = scanForActivity(view.getContext());
            if(activity == null){
                throw new IllegalStateException("Could not get activity!");
            }
            return activity;
        }

        // Otherwise the activity comes from the context of the android.R.id.content view under
        // this view; this path returns null instead of throwing when no Activity is in the chain.
        View contentView = view.findViewById(android.R.id.content);
        Context context = contentView.getContext();
        return scanForActivity(context);

    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity appears; a null or any context
     * that is neither ends the search with null. Example: a ContextThemeWrapper around an Activity
     * returns that Activity.
     */
    @Override
    public Activity scanForActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity) cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        }

        return null;
    }

    @Override
    public int getStatusBarHeight(Context context){
        int result;
        // A subclass hook wins whenever it returns anything but -1.
        result = getStatusBarHeightFromNotificationPanel();
        if (result != -1){
            return result;
        }
        Rect rectangle = new Rect();
        // The cast requires the context to be an Activity; the top of the window's visible display
        // frame is the fallback height.
        Window window = ((Activity)context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        result = rectangle.top;
        if (context instanceof Activity){
            // For devices with no status bar
            Activity activity = (Activity) context;
            int statusBarHeight = activity.getWindow().getDecorView().getHeight() - getBottomNavigationBarHeight(activity) - getScreenHeight(activity);
            if (statusBarHeight != 0) {
                return 0;
            }
        }
        return result;
    }

    /**
     * Display height in pixels from ComponentsUtils' metrics for the activity;
     * captureViewportScreenshot uses it as the crop height.
     */
    @Override
    public int getScreenHeight(Activity activity){
        return ComponentsUtils.getDisplayMetrics(activity).heightPixels;
    }

    /**
     * Takes the full window bitmap, cuts away the requested bars, then pastes player, map and
     * texture content onto the cut bitmap, so those pastes work in cropped coordinates.
     */
    @Override
    public Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar, boolean withActionBar,
                                            Boolean includeAllLayers, boolean hideCaret, ScreenshotMode screenshotSource) {

        // A null includeAllLayers counts as false.
        Bitmap viewPortScreenshot = getViewPortScreenshot(activity, hideCaret, Boolean.TRUE.equals(includeAllLayers), screenshotSource);
        Bitmap cropped;
        int screenHeight = getScreenHeight(activity);

        if (!withStatusBar) {
            // Example: status bar 63 and app bar 147 with withActionBar false give topOffset 210;
            // a screen height of 2200 leaves 1990 rows.
            int topOffset = getStatusBarHeight(activity), croppedWidth, croppedHeight, leftOffset = 0;
            if (!withActionBar)
                topOffset += getApplicationBarHeight(activity);
            croppedHeight = screenHeight - topOffset;
            croppedWidth = viewPortScreenshot.getWidth();

            // The bar's background view exists only when the window draws it; without it the crop
            // keeps the full width and the height based on screenHeight.
            View navigationBar = activity.findViewById(android.R.id.navigationBarBackground);

            if (navigationBar != null) {
                // A bar at a side starts at the top of the window, so top 0 marks a bar on the
                // left or right.
                boolean isBarOnSides = navigationBar.getTop() == 0;
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                // Upright, the height is recomputed from the real display height so the bottom bar
                // is cut off. Example: real height 2400, topOffset 210 and a 126 px bar give 2064.
                if (rotation == Surface.ROTATION_0) {
                    croppedHeight = getRealScreenSize(activity).y - topOffset - navigationBar.getHeight();
                }
                // At 270 degrees the crop starts after the bar's width and loses that width; at 90
                // degrees it only loses the width, so the bar on the right is left out.
                if (rotation == Surface.ROTATION_270 && isBarOnSides) {
                    leftOffset = navigationBar.getWidth();
                    croppedWidth = croppedWidth - navigationBar.getWidth();
                }
                if (rotation == Surface.ROTATION_90 && isBarOnSides) {
                    croppedWidth = croppedWidth - navigationBar.getWidth();
                }
            }

            // When the computed height exceeds the bitmap, the crop falls back to the full bitmap
            // height from row 0, so the top bars stay in.
            if (croppedHeight > viewPortScreenshot.getHeight()) {
                cropped = Bitmap.createBitmap(viewPortScreenshot, leftOffset, 0, croppedWidth, viewPortScreenshot.getHeight());
            } else {
                cropped = Bitmap.createBitmap(viewPortScreenshot, leftOffset, topOffset, croppedWidth, croppedHeight);
            }
        } else {
            // With the status bar kept, only rows below screenHeight are dropped; the app bar flag
            // plays no part on this path.
            cropped = Bitmap.createBitmap(viewPortScreenshot, 0, 0, viewPortScreenshot.getWidth(), screenHeight);
        }

        checkForExtraElements(activity, withStatusBar, withActionBar, cropped, screenshotSource);

        return cropped;
    }

    /**
     * Same capture, with the screenshot mode taken from the current configuration.
     */
    @Override
    public Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar, boolean withActionBar,
                                            Boolean includeAllLayers, boolean hideCaret) {
        return captureViewportScreenshot(activity, withStatusBar, withActionBar, includeAllLayers, hideCaret,
                getConfiguration().getScreenshotMode());
    }

    /**
     * Pastes maps, texture views and player surfaces only below API 26 or when the
     * PIXEL_COPY_SCREENSHOT feature is off; the screenshotSource argument takes no part in this
     * check.
     */
    protected void checkForExtraElements(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap cropped, ScreenshotMode screenshotSource) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getConfiguration().getFeatures().contains(Feature.PIXEL_COPY_SCREENSHOT)){
            checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, cropped);
            checkActivityForTextureView(activity, withStatusBar, withActionBar, cropped);
            checkActivityExoPlayerView(activity, withStatusBar, withActionBar, cropped);
        }
    }

    /**
     * Renders one view into a new bitmap of its size. A view with no size or marked GONE gives a
     * 1x1 transparent bitmap; a TextureView gives its own frame; a ViewGroup is drawn on the UI
     * thread and gets its texture views pasted; any other view is drawn on the calling thread.
     */
    @Override
    public Bitmap getBitmapFromViewInternal(View view, final boolean hideCaret) {

        verbose("View is instance of " + view.getClass().getName());
        verbose("View height: " + view.getHeight() + " | width: " + view.getWidth() + " | visibility: " + view.getVisibility());

        if (view.getHeight() <= 0 || view.getWidth() <= 0 || view.getVisibility() == View.GONE) {
            Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.TRANSPARENT);
            return b;
        }

        // Held in a one-element array so the UI-thread runnable can swap in the TextureView's own
        // bitmap.
        final Bitmap bitmap[] = {Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)};
        final Canvas canvas = new Canvas(bitmap[0]);
        final Paint paint = new Paint();

        if (view instanceof TextureView) {
            final TextureView textureView = (TextureView) view;

            long startTime = System.currentTimeMillis();
            long passedTime;

            // Spins without sleeping for up to 10000 ms until the texture's surface is available.
            do {
                passedTime = System.currentTimeMillis() - startTime;
            } while (passedTime <= 10000 && !textureView.isAvailable());

            if (textureView.isAvailable())
            {
                verbose("TextureView is available for rendering.");

                CountDownLatch getTextureViewBitmapLatch = new CountDownLatch(1);
                // getBitmap is called on the UI thread and the latch blocks this thread until it
                // has run, with no time limit; runOnUiThread runs at once when already on the UI
                // thread, so that case does not block.
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The returned bitmap replaces the canvas-backed one, so the canvas
                            // and paint above go unused on this path.
                            bitmap[0] = textureView.getBitmap();
                        } finally {
                            getTextureViewBitmapLatch.countDown();
                        }
                    }
                });

                try {
                    getTextureViewBitmapLatch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
            }
            else {
                // An unavailable texture comes out as a solid black rectangle of the view's size.
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);
                verbose("TextureView is not available for rendering.");
            }
        } else {
            if (view instanceof ViewGroup) {

                // Cursor hiding is posted to the UI thread before the draw below is posted, so the
                // queue order lets the draw see hidden cursors.
                if(hideCaret) {
                    disableCursors(view);
                }

                {
                    // A white underlay makes transparent areas of the group come out white in the
                    // render.
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPaint(paint);
                    CountDownLatch drawBitmapLatch = new CountDownLatch(1);
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.draw(canvas);
                            } finally {
                                drawBitmapLatch.countDown();
                            }
                        }
                    });

                    try {
                        drawBitmapLatch.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException("Error while getting screenshot ", e);
                    }
                }

                // Texture views inside the group are rendered on their own and drawn over the
                // result at positions relative to the group.
                checkForInnerViews((ViewGroup) view, bitmap[0]);

            }
            else {

                // A single view is drawn here on the calling thread, without the UI-thread hop
                // that groups use.
                if (hideCaret && view instanceof EditText) {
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

    /**
     * Without scrollable mode, or when the full height comes back 0, this is one render of the
     * view. Otherwise it captures window frames at the view's place, scrolling one step after
     * each, trims the last frame, stitches all of them top to bottom and scrolls back to the top.
     */
    @Override
    public Bitmap getBitmapFromView(View view, boolean hideCaret, boolean isScrollableMode, int stitchOverlap, ScreenshotMode screenshotMode) {

        if(!isScrollableMode) {
            return getBitmapFromViewInternal(view, hideCaret);
        }

        int maxScrollableHeight = 0;
        try {
            // An interrupted height calculation leaves 0 and so falls back to the single render.
            maxScrollableHeight = getFullScrollableHeight(scanForActivity(view.getContext()), view);
        } catch (InterruptedException ignored) {}

        if(maxScrollableHeight == 0)
        {
            return getBitmapFromViewInternal(view, hideCaret);
        }

        // A content height below the view height is raised to it, which yields a single frame.
        if(maxScrollableHeight <= view.getHeight()) {
            maxScrollableHeight = view.getHeight();
        }

        Bitmap resultingBitmap = null;
        // Each frame after the first advances by the view height minus the overlap. Example:
        // height 1000, stitchOverlap 50 and scrollable height 3000 give a step of 950 and
        // maxScrollSteps 3, so four frames are taken (steps 0 to 3). The last step is the first
        // whose frame reaches the bottom, so a height of 2850 stops at step 2.
        final int oneScrollStep = view.getHeight() - stitchOverlap;
        final int maxScrollSteps = (maxScrollableHeight - stitchOverlap - 1) / oneScrollStep;
        List<Bitmap> imagesList = new ArrayList<>();
        // Window coordinates of the view, read once; every frame is cut at this place because the
        // view stays put while its content scrolls.
        final int[] location = new int[2];
        view.getLocationInWindow(location);

        Activity activity = scanForActivity(view.getContext());
        // Scroll bars are turned off so they stay out of the frames; the call is posted, not
        // awaited, and nothing here turns them back on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVerticalScrollBarEnabled(false);
                view.setHorizontalScrollBarEnabled(false);
            }
        });

        // Frame 0 covers the whole view; each later frame starts stitchOverlap rows lower and is
        // oneScrollStep tall, leaving out rows the previous frame already holds. Example: height
        // 1000 and overlap 50 give a first frame of 1000 rows, then 950 each.
        for(int step = 0; step <= maxScrollSteps; step++) {
// The region to capture relative to the window
            Bitmap scrollableViewBitmap = captureFrame(activity, new Region(
                    view.getWidth(),
                    oneScrollStep + (step == 0 ? stitchOverlap : 0),
                    location[1] + (step != 0 ? stitchOverlap : 0),
                    location[0]), hideCaret, false, screenshotMode);
            if(step == maxScrollSteps) {
                // The last frame keeps only its bottom rows that are not yet covered. Example:
                // 3000 - 950 * 3 - 50 = 100, so the bottom 100 rows are kept and the total is
                // 3000. The scroll stops at the bottom, so for 2850 the frame of step 2 keeps
                // 2850 - 950 * 2 - 50 = 900 rows. A single frame keeps the whole view.
                int remainder = maxScrollableHeight - oneScrollStep * step - (step != 0 ? stitchOverlap : 0);
                if(remainder > 0) {
                    scrollableViewBitmap = Bitmap.createBitmap(
                            scrollableViewBitmap,
                            0,
                            scrollableViewBitmap.getHeight() - remainder,
                            scrollableViewBitmap.getWidth(),
                            remainder);
                }
            }
            imagesList.add(scrollableViewBitmap);
            // Scrolling follows every frame, the last one included; scrollToTop restores the start
            // afterwards.
            scroll(activity, view, oneScrollStep, step);
        }

        // Each combine recycles its inputs, so the running result replaces the earlier bitmaps.
        // Only the last combined bitmap stays valid.
        // A single frame is the result as it is.
        resultingBitmap = imagesList.get(0);
        for (int i = 1; i < imagesList.size(); i++) {
            Bitmap bitmap = imagesList.get(i);
            resultingBitmap = combineImages(resultingBitmap, bitmap);
        }

        scrollToTop(activity, view);
        return resultingBitmap;
    }

    /**
     * Stacks bottom under top in a new bitmap as wide as top, so a wider bottom is clipped. Both
     * inputs are recycled and must not be used afterwards. Example: 1080x1000 over 1080x950 gives
     * 1080x1950.
     */
    private Bitmap combineImages(Bitmap top, Bitmap bottom) {

        int width;
        int height;

        width = top.getWidth();
        height = top.getHeight() + bottom.getHeight();

        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combined);

        comboImage.drawBitmap(top, 0f, 0f, null);
        comboImage.drawBitmap(bottom, 0f, top.getHeight(), null);

        top.recycle();
        bottom.recycle();

        return combined;
    }

    /**
     * Returns {x, y, width, height}, with x and y in screen coordinates.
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
     * Cuts a region in window coordinates out of a full viewport screenshot; a region width of 0
     * stands for the full decor width. Bitmap.createBitmap throws when the region leaves the
     * bitmap.
     */
    @Override
    public Bitmap captureFrame(Activity activity, Region searchRegion, boolean hideCaret, boolean includeAllLayers, ScreenshotMode screenshotSource)
    {
        View decorView = getDecorView(activity);
        Bitmap bitmap = getViewPortScreenshot(activity, hideCaret, includeAllLayers, screenshotSource);

        int regionWidth = searchRegion.getWidth();

        if(regionWidth == 0)
        {
            regionWidth = decorView.getWidth();
        }

        bitmap = Bitmap.createBitmap(bitmap, searchRegion.getLeft(), searchRegion.getTop(), regionWidth, searchRegion.getHeight());

        return bitmap;
    }

    /**
     * Defaults to no extra layers and the configured screenshot mode.
     */
    @Override
    public Bitmap captureFrame(Activity activity, Region searchRegion, boolean hideCaret) {
        return captureFrame(activity, searchRegion, hideCaret, false, getConfiguration().getScreenshotMode());
    }

    /**
     * Subclass hook that pastes map content onto the cropped screenshot, given the same bar flags
     * as the other paste methods.
     */
    protected abstract void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap cropedScreenShot);

    /**
     * Loads the player view class by name, so nothing is found when that library is absent. It
     * pastes the video surface of each player under the decor view onto the cropped screenshot at
     * its screen position, shifted up by the cut bars. Reflection errors on one player are logged
     * and the loop goes on, but a surface that never loads or copies returns from the whole
     * method.
     */
    private void checkActivityExoPlayerView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap cropedScreenShot) {
        List<View> views = new ArrayList<>();
        try
        {
            View decorView = getDecorView(activity);
            List<Class<?>> types = new ArrayList<>();
            Class<?> playerViewClass = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
            types.add(playerViewClass);
            views = ViewsUtils.findAll((ViewGroup) decorView, types);
        }
        catch (ClassNotFoundException ignored)
        {
            log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }
        if (!views.isEmpty()) {
            for (View playerView : views) {
                try {
                    Method getVideoSurfaceViewMethod = playerView.getClass().getMethod("getVideoSurfaceView");
                    final View videoSurfaceView = (View) getVideoSurfaceViewMethod.invoke(playerView);
                    int[] videoSurfaceLocation = new int[2];
                    videoSurfaceView.getLocationOnScreen(videoSurfaceLocation);
                    if (videoSurfaceView instanceof SurfaceView)
                    {
                        final SurfaceView surfaceView = (SurfaceView) videoSurfaceView;
                        // A surface that already exists gets no callback, so it counts as loaded.
                        final boolean[] isLoaded = {surfaceView.getHolder().getSurface().isValid()};
                        // The callback is registered on the UI thread and removes itself once it
                        // fired. surfaceChanged spins for 3 s on the UI thread before marking the
                        // surface loaded.
                        if (!isLoaded[0]) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        isLoaded[0] = true;
                                        holder.removeCallback(this);
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                        long startTime = System.currentTimeMillis();
                                        long passedTime;
                                        do {
                                            passedTime = System.currentTimeMillis() - startTime;
                                        } while (passedTime <= 3000);
                                        isLoaded[0] = true;
                                        holder.removeCallback(this);
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {}
                                });
                            }
                        });
                        // Spins without sleeping for up to 30000 ms for the callback; if it never
                        // fires, the method gives up on all remaining players.
                        if(!isLoaded[0]) {
                            long startTime = System.currentTimeMillis();
                            long passedTime;
                            do {
                                if(isLoaded[0]){
                                    verbose("Screenshot was grabbed from SurfaceView");
                                    break;
                                }
                                passedTime = System.currentTimeMillis() - startTime;
                            } while (passedTime <= DEFAULT_MATCH_TIME);

                            if(!isLoaded[0]){
                                verbose("Failed to grab screenshot from SurfaceView");
                                return;
                            }
                        }
                        final boolean[] isCaptured = {false};
                        // Destination for the copy, sized to the surface view.
                        Bitmap surfaceViewBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        // PixelCopy of a SurfaceView exists from API 24; older releases log and
                        // stop.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The copy is reported on its own thread, which can deliver it while
                            // this thread, possibly the UI thread, waits.
                            HandlerThread handlerThread = new HandlerThread("PixelCopier");
                            handlerThread.start();
                            PixelCopy.request(surfaceView, surfaceViewBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    handlerThread.quitSafely();
                                    isCaptured[0] = true;
                                }
                            }, new Handler(handlerThread.getLooper()));
                            // Spins up to 30000 ms until the copy listener has run.
                            long startTime = System.currentTimeMillis();
                            long passedTime;
                            do {
                                if(isCaptured[0]) {
                                    break;
                                }
                                passedTime = System.currentTimeMillis() - startTime;
                            } while (passedTime <= DEFAULT_MATCH_TIME);

                            if(!isCaptured[0]) {
                                verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                                return;
                            }
                            final Canvas canvas = new Canvas(cropedScreenShot);
                            int top = videoSurfaceLocation[1];
                            // subtract the bars that were cropped out of the screenshot; the app bar
                            // is cut only together with the status bar
                            if(!withStatusBar) {
                                top -= getStatusBarHeight(activity);
                            }
                            if(!withStatusBar && !withActionBar) {
                                top -= getApplicationBarHeight(activity);
                            }
                            canvas.drawBitmap(surfaceViewBitmap, videoSurfaceLocation[0], top, null);
                        } else {
                            verbose("Screenshots for SurfaceView is available from API 24 and above");
                            return;
                        }
                    }else if (videoSurfaceView instanceof TextureView)
                    {
                        // The video's TextureView is drawn at its own screen position.
                        Bitmap bitmap = getBitmapFromViewInternal(videoSurfaceView, true);
                        final Canvas canvas = new Canvas(cropedScreenShot);
                        int top = videoSurfaceLocation[1];
                        // subtract the bars that were cropped out of the screenshot; the app bar
                        // is cut only together with the status bar
                        if(!withStatusBar) {
                            top -= getStatusBarHeight(activity);
                        }
                        if(!withStatusBar && !withActionBar) {
                            top -= getApplicationBarHeight(activity);
                        }
                        canvas.drawBitmap(bitmap, videoSurfaceLocation[0], top, null);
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
     * Renders every TextureView under the decor view on its own and draws it onto the cropped
     * screenshot at its screen position, shifted up by the status bar and, when both bars were
     * cut, by the app bar too.
     */
    private void checkActivityForTextureView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap cropedScreenShot) {
        final View decorView = getDecorView(activity);
        List<Class<?>> types = new ArrayList<>();
        types.add(TextureView.class);
        List<View> views = ViewsUtils.findAll((ViewGroup) decorView, types);
        if (!views.isEmpty()) {
            log(views.size() + " TextureView(s) were found");
            for (View textureView : views) {
                if (textureView instanceof TextureView) {
                    Bitmap bitmap = getBitmapFromViewInternal(textureView, true);
                    int[] location = new int[2];
                    textureView.getLocationOnScreen(location);
                    final Canvas canvas = new Canvas(cropedScreenShot);
                    int top = location[1];
                    // subtract the bars that were cropped out of the screenshot; the app bar
                    // is cut only together with the status bar
                    if(!withStatusBar) {
                        top -= getStatusBarHeight(activity);
                    }
                    if(!withStatusBar && !withActionBar) {
                        top -= getApplicationBarHeight(activity);
                    }
                    canvas.drawBitmap(bitmap, location[0], top, null);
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
        boolean statusBarVisible = statusBarHeight != 0;
        return statusBarVisible;
    }

    /**
     * For a group, hides the cursor of every EditText that ViewsUtils.findAll finds inside it; a
     * single view is handled directly. The work is posted to the UI thread and not awaited, and
     * cursors stay hidden afterwards since nothing here shows them again.
     */
    protected void disableCursors(View view) {
        if(view instanceof ViewGroup){
            List<Class<?>> types = new ArrayList<>();
            types.add(EditText.class);
            List<View> views = ViewsUtils.findAll((ViewGroup) view, types);
            for (final View editText : views) {
                disableCursor(editText);
            }
        } else {
            disableCursor(view);
        }
    }

    /**
     * Any view that is not an EditText is left alone.
     */
    private void disableCursor(final View view) {
        if(view instanceof EditText){
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((EditText)view).setCursorVisible(false);
                }
            });
        }
    }

    /**
     * Draws bmp2 over a copy of bmp1 at (left, top) and returns the new bitmap, with bmp1's size
     * and config; parts of bmp2 outside it are clipped and neither input is recycled.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int left, int top){
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, left, top, null);
        return bmOverlay;
    }

    /**
     * Renders the dialog or popup root with the caret hidden, pastes its web views, then cuts away
     * its padding; the cast requires a ViewGroup. Example: a 900x600 view with 24 px padding on
     * every side gives 852x552, and the caller shifts the paste by the same padding.
     */
    private Bitmap getDialogBitmap(View view){

        Bitmap dialogBitmap = getBitmapFromViewInternal(view, true);
        checkForWebView((ViewGroup) view, dialogBitmap);

        return Bitmap.createBitmap(dialogBitmap, view.getPaddingLeft(), view.getPaddingTop(),
                view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight()),
                view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom()));
    }

    /**
     * A full-size layer filled with the color parsed from the ARGB string, laid over the
     * screenshot before a dialog or popup is pasted.
     */
    private Bitmap getDarkenedBackground(int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        return bitmap;
    }

    /**
     * Only texture views are pasted back into group renders.
     */
    private void checkForInnerViews(ViewGroup viewGroup, Bitmap bitmap) {

        checkForTextureView(viewGroup, bitmap);

    }

    /**
     * Positions here are relative to the rendered group, found with getLocation, because the
     * bitmap is the group's own render and not the window's.
     */
    private void checkForTextureView(ViewGroup viewGroup, Bitmap bitmap) {
        List<Class<?>> types = new ArrayList<>();
        types.add(TextureView.class);
        List<View> views = ViewsUtils.findAll(viewGroup, types);
        if (!views.isEmpty()) {
            log(views.size() + " TextureView(s) were found");
            for (View textureView : views) {
                if (textureView instanceof TextureView) {
                    Bitmap textureViewBitmap = getBitmapFromViewInternal(textureView, true);
                    Canvas canvas = new Canvas(bitmap);

                    int[] location = getLocation(viewGroup, textureView);

                    canvas.drawBitmap(textureViewBitmap, location[0], location[1], null);
                }
            }
        } else {
            log("TextureView(s) were not found");
        }
    }

    /**
     * Each web view's picture is captured on the UI thread behind a latch with no time limit; an
     * error in capturePicture is logged and leaves the picture null, which skips that view.
     */
    private void checkForWebView(ViewGroup viewGroup, Bitmap bitmap) {
        List<Class<?>> types = new ArrayList<>();
        types.add(WebView.class);
        List<View> views = ViewsUtils.findAll(viewGroup, types);
        if (!views.isEmpty()) {
            log(views.size() + " WebView(s) were found");
            for (final View webView : views) {
                final Picture[] pictureHolder = {null};
                CountDownLatch getCapturePictureLatch = new CountDownLatch(1);
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pictureHolder[0] = ((WebView) webView).capturePicture();
                        } catch (Throwable tr) {
                            log(String.format("checkForWebView: error on webview.capturePicture(): %s",
                                    android.util.Log.getStackTraceString(tr)));
                        } finally {
                            getCapturePictureLatch.countDown();
                        }
                    }
                });

                try {
                    getCapturePictureLatch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }

                final Picture picture = pictureHolder[0];
                if(picture == null || picture.getWidth() <= 0 || picture.getHeight() <= 0) {
                    log("checkForWebView: picture is null or has no size");
                    continue;
                }
                // The picture is replayed into an RGB_565 bitmap of the picture's size, which is
                // then drawn into the dialog bitmap at the web view's place in the group.
                Bitmap webViewBitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
                Canvas c = new Canvas(webViewBitmap);
                picture.draw(c);
                Canvas canvas = new Canvas(bitmap);

                int[] location = getLocation(viewGroup, webView);

                canvas.drawBitmap(webViewBitmap, location[0], location[1], null);
            }
        } else {
            log("WebView(s) were not found");
        }
    }

    /**
     * Returns the view's top-left corner in the parent's coordinates; the view must be a
     * descendant of the parent, or the framework throws.
     */
    private int[] getLocation(ViewGroup parent, View v) {
        Rect offsetViewBounds = new Rect();
        //returns the visible bounds
        v.getDrawingRect(offsetViewBounds);
        // calculates the relative coordinates to the parent
        parent.offsetDescendantRectToMyCoords(v, offsetViewBounds);
        return new int[]{offsetViewBounds.left, offsetViewBounds.top};
    }

    /**
     * These logging helpers do nothing while mLogger is null.
     */
    protected void log(String message) {
        if(mLogger != null){
            mLogger.log(message);
        }
    }

    protected void verbose(String message) {
        if(mLogger != null){
            mLogger.verbose(message);
        }
    }

    protected void logError(String message) {
        if(mLogger != null){
            mLogger.error(message);
        }
    }

    /**
     * Sums child heights on the UI thread by bringing each position on screen, then scrolls back
     * and adds divider heights; this thread spins up to 60000 ms for the flag. A list with no
     * adapter reports its own height.
     */
    protected int getListViewFullScrollableHeight(Activity activity, final ListView listView) {
        final int[] allItemsHeight = {0};
        final boolean[] calculated = {false};
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listView.getAdapter() == null) {
                    allItemsHeight[0] = listView.getHeight();
                } else {
                    // The UI thread sleeps 50 ms per item, so a 200-item list holds it for at
                    // least 10000 ms.
                    int itemsCount = listView.getAdapter().getCount();
                    for(int i=0; i<itemsCount; i++) {
                        View childView = getListViewChild(listView, i);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {}
                        if(childView != null)
                            allItemsHeight[0] += childView.getHeight();
                    }
                    // scroll back to the top
                    for(int i=0; i<itemsCount; i++) {
                        // Scrolls up by the summed height once per item; below API 19 nothing
                        // scrolls.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            listView.scrollListBy(-1 * allItemsHeight[0]);
                        }
                    }
                    // Adds one divider per item and subtracts 1. Example: five 100 px items with 2
                    // px dividers give 500 + 10 - 1 = 509.
                    allItemsHeight[0] += (listView.getDividerHeight() * itemsCount) - 1;
                }
                calculated[0] = true;
            }
        });
        long startTime = System.currentTimeMillis();
        long passedTime;
        do {
            if(calculated[0])
                break;
            passedTime = System.currentTimeMillis() - startTime;
        } while (passedTime <= SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT);
        // On timeout the partial sum is returned as it stands.
        if(!calculated[0]){
            verbose("Timeout while calculating ListView scrollable height...");
        }
        return allItemsHeight[0];
    }

    /**
     * This scrolls down by one list height at a time until position i has a child on screen.
     * Below API 19 nothing scrolls the list, so a position that is not laid out gives null.
     */
    private View getListViewChild(ListView listView, int i) {
        View childView = null;
        while(childView == null) {
            // The child index is the adapter position minus the first visible one; getChildAt
            // gives null for an index outside the laid-out children.
            childView = listView.getChildAt(i - listView.getFirstVisiblePosition());
            if(childView == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listView.scrollListBy(listView.getHeight());
            } else if(childView == null) {
                return null;
            }
        }
        return childView;
    }

    /**
     * Estimates the content height by building each adapter item off screen at the column width
     * with unbounded height, adding one measured height per row. Example: 7 items in 3 columns add
     * items 2 and 5 for the two full rows, plus item 4 once for the short last row, so three rows
     * in all.
     */
    protected int getGridViewFullScrollableHeight(Activity activity, final GridView gridView) {

        final int[] allItemsHeight = {0};
        final int numColumns = gridView.getNumColumns();
        final int columnWidth; // getColumnWidth() is available from API level 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = gridView.getColumnWidth();
        } else {
            try {
                // Older releases read the private field by reflection; a missing field throws
                // RuntimeException out of this method.
                Field field = GridView.class.getDeclaredField("mColumnWidth");
                field.setAccessible(true);
                columnWidth = (Integer)field.get(gridView);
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
                if(gridView.getAdapter() != null) {
                    int itemsCount = gridView.getAdapter().getCount();
                    boolean needAddHeight = true;
                    for(int i=0; i<itemsCount; i++) {
                        // getView with a null convertView builds a fresh item view each time,
                        // apart from the grid's own children.
                        View childView = gridView.getAdapter().getView(i, null, gridView);

                        childView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());

                        // Each full row contributes the measured height of its last item.
                        if((i + 1) % numColumns == 0) {
                            allItemsHeight[0] += childView.getMeasuredHeight();
                        }
                        int remained = itemsCount - (i +1);
                        if(itemsCount % numColumns != 0 && remained != 0 && remained < numColumns && needAddHeight) {
                            // This is the latest line, but not full
                            allItemsHeight[0] += childView.getMeasuredHeight();
                            needAddHeight = false;
                        }
                    }
                }
                // With no adapter the height stays 0.
                calculated[0] = true;
            }
        });

        long startTime = System.currentTimeMillis();
        long passedTime;
        do {
            if(calculated[0])
                break;
            passedTime = System.currentTimeMillis() - startTime;
        } while (passedTime <= SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT);
        if(!calculated[0]){
            verbose("Timeout while calculating GridView scrollable height...");
        }

        return allItemsHeight[0];
    }

    /**
     * Produces a bitmap the size of the decor view. On API 26 and later in PIXEL_COPY mode the
     * window is copied by PixelCopy; otherwise the decor view is drawn into it, in place on the
     * main thread or on the UI thread with a 10 s wait. With includeAllLayers, a dialog and then a
     * popup, when present, are each laid over a darkened layer.
     */
    protected Bitmap getViewPortScreenshot(final Activity activity, final boolean hideCaret, boolean includeAllLayers, ScreenshotMode screenshotMode) {

        final View decorView = getDecorView(activity);

        // Cursors are hidden before either capture path and stay hidden.
        if(hideCaret)
            disableCursors(decorView);

        Bitmap bitmap = Bitmap.createBitmap(
                decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && screenshotMode == ScreenshotMode.PIXEL_COPY) {
            log("Using ScreenshotMode.PIXEL_COPY");
            // The listener runs on its own handler thread, so it can arrive while the calling
            // thread is blocked on the latch; the listener ends that thread.
            HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            final CountDownLatch latch = new CountDownLatch(1);
            // Starts as ERROR_UNKNOWN so a result that never arrives counts as a failure.
            final int[] copyResult = {PixelCopy.ERROR_UNKNOWN};
            PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int result) {
                    copyResult[0] = result;
                    handlerThread.quitSafely();
                    latch.countDown();
                }
            }, new Handler(handlerThread.getLooper()));
            try {
                // A copy that times out, is interrupted or fails leaves no screenshot to return.
                if (!latch.await(3, TimeUnit.SECONDS)) {
                    throw new InterruptedException("Waiting for pixelCopy timed out");
                }
            } catch (InterruptedException e) {
                mLogger.log("Waiting for PixelCopy interrupted");
                e.printStackTrace();
                throw new RuntimeException("Error while getting screenshot ", e);
            }
            if (copyResult[0] != PixelCopy.SUCCESS) {
                throw new RuntimeException("Error while getting screenshot, PixelCopy result " + copyResult[0]);
            }
        } else {
            log("Using DecorView screenshot");
            // On the main thread the draw runs directly with no latch.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                decorView.draw(new Canvas(bitmap));
            } else { // if not running on the UI thread
                final CountDownLatch latch = new CountDownLatch(1);
                final Bitmap finalBitmap = bitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A draw exception is logged and the partly drawn bitmap is returned; the
                        // finally block still releases the latch.
                        try {
                            decorView.draw(new Canvas(finalBitmap));
                        } catch (Exception e) {
                            mLogger.log("Draw on canvas encountered exception:");
                            e.printStackTrace();
                            return;
                        } finally {
                            latch.countDown();
                        }
                    }
                });
                try {
                    if (!latch.await(10, TimeUnit.SECONDS)) {
                        throw new InterruptedException("Waiting time of: " + 10 + "sec for Canvas.draw() elapsed");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error while getting screenshot ", e);
                }
            }
        }


        if(includeAllLayers) {
            // Both overlays are placed relative to the decor view's screen position, plus the
            // padding that getDialogBitmap cut away. Example: decor at (0, 0) and a dialog at
            // (100, 400) with 24 px padding put the paste at (124, 424).
            final View dialog = getDialogView();
            int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            if (dialog != null){
                if(hideCaret)
                    disableCursors(dialog);

                int[] dialogLocation = new int[2];
                dialog.getLocationOnScreen(dialogLocation);

                // The darkening layer goes under the dialog; with both a dialog and a popup the
                // screenshot is darkened twice.
                bitmap = overlay(bitmap, getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()), 0, 0);

                bitmap = overlay(bitmap, getDialogBitmap(dialog), dialogLocation[0] + dialog.getPaddingLeft() - location[0], dialogLocation[1] + dialog.getPaddingTop() - location[1]);
            }
            View popupView = getPopupView();
            if(popupView != null){
                int[] popupLocation = new int[2];
                popupView.getLocationOnScreen(popupLocation);

                bitmap = overlay(bitmap, getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()), 0, 0);

                bitmap = overlay(bitmap, getDialogBitmap(popupView), popupLocation[0] + popupView.getPaddingLeft() - location[0], popupLocation[1] + popupView.getPaddingTop() - location[1]);
            }
        }

        return bitmap;

    }

    /**
     * A label resource id of 0 means no resource, so the literal label is used, or an empty string
     * when that is null too; otherwise the resource is resolved through the activity.
     */
    @Override
    public String getAppName(Activity activity, ApplicationInfo appInfo) {
        String appName;
        int stringId = appInfo.labelRes;
        if (stringId == 0)
        {
            if(appInfo.nonLocalizedLabel != null)
            {
                appName  = appInfo.nonLocalizedLabel.toString();
            }
            else
            {
                appName  = "";
            }
        }
        else
        {
            appName = activity.getString(stringId);
        }
        return appName;
    }

    @Override
    public void setConfigurationProvider(IConfigurationProvider configuration) {
        this.mConfigurationProvider = configuration;
    }

    /**
     * Without a provider each call returns a new default Configuration.
     */
    @Override
    public IConfigurationGetter getConfiguration() {
        if(mConfigurationProvider == null) {
            return new Configuration();
        }
        return mConfigurationProvider.get();
    }

    /**
     * Runtime permissions exist from API 23; earlier releases grant them at install time, so true
     * is returned.
     */
    @Override
    public boolean isStoragePermissionGranted() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                log("Storage permission for debug screenshot is granted");
                return true;
            } else {
                log("Storage permission is revoked, debug screen shot won't work");
                return false;
            }
        } else {
            log("Storage permission for debug screenshot is granted");
            return true;
        }

    }

    /**
     * A merge-base timestamp in the configuration wins and is formatted as ISO 8601; otherwise the
     * BuildConfig field is used, which is null when missing or empty.
     */
    @Override
    public String getParentBranchBaselineSavedBefore() {
        String parentBranchBaseLineSavedBefore;

        if (mConfigurationProvider != null && mConfigurationProvider.get().getGitMergeBaseTimestamp() != null) {
            parentBranchBaseLineSavedBefore = GeneralUtils.toISO8601DateTime(mConfigurationProvider.get().getGitMergeBaseTimestamp());
        }
        else {
            parentBranchBaseLineSavedBefore = getBuildConfigField("APPLITOOLS_GIT_MERGE_BASE_TIMESTAMP");
        }

        mLogger.log(TAG + "Getting parent branch baseline saved before - Done. parentBranchBaseLineSavedBefore = " +
                parentBranchBaseLineSavedBefore);

        return parentBranchBaseLineSavedBefore;
    }

    /**
     * Builds the info from the first two comma-separated parts of a BuildConfig value, trimmed, so
     * "a, b" gives "a" and "b"; a value with no comma throws ArrayIndexOutOfBoundsException. A
     * missing or empty value gives null.
     */
    @Override
    public LatestCommitInfo getLatestCommitInfo() {
        LatestCommitInfo latestCommitInfo = null;
        final String gitLogLatestCommitInfo = getBuildConfigField("APPLITOOLS_GIT_LATEST_COMMIT_INFO");
        if(gitLogLatestCommitInfo  != null) {
                String[] gitLogParts = gitLogLatestCommitInfo.split(",");
                latestCommitInfo = new LatestCommitInfo(gitLogParts[0].trim(),
                        gitLogParts[1].trim());
        }
        else{
            Log.i(TAG, "Getting latest commit info from git log has failed");
        }
        mLogger.log(TAG + "Getting latest commit info - Done. latestCommitInfo = " +
                gitLogLatestCommitInfo);

        return latestCommitInfo;
    }

    /**
     * Batch id from BuildConfig; null when absent or empty.
     */
    @Override
    public String getBatchID() {

        String gitBatchId = getBuildConfigField("APPLITOOLS_BATCH_ID");

        mLogger.log(TAG + "Getting Batch ID - Done. batchId = " + gitBatchId);

        return gitBatchId;
    }

    /**
     * Same lookup with the detailed log line on.
     */
    protected String getBuildConfigField(String fieldName){
        return getBuildConfigField(fieldName, true);
    }

    /**
     * Finds the app's BuildConfig class through the package named in the build_config_package
     * string resource, then reads the named static String field by reflection. Any failure is
     * caught, written to logcat and yields null.
     */
    protected String getBuildConfigField(String fieldName, boolean log) {
        mLogger.log("Getting BuildConfigField: " + fieldName);
        String buildConfigField = null;

        try {
            final Context context = getTargetContext();
            // getIdentifier returns 0 when the resource is absent, and getString(0) then throws,
            // which the catch turns into null.
            int result = context.getResources().getIdentifier("build_config_package", "string", context.getPackageName());
            String userBuildConfigPackage = context.getString(result);
            // The placeholder check throws inside the try, so it also ends in the catch and null,
            // with its message only in logcat.
            if(userBuildConfigPackage.equals("YOUR_PACKAGE_NAME")){
                throw new RuntimeException("Replace YOUR_PACKAGE_NAME to the package of your .BuildConfig file, in Task:gitHubIntegration, resValue 'build_config_package'");
            }
            final Class<?> buildConfigClass = Class.forName(userBuildConfigPackage + ".BuildConfig");

            if(log)
                mLogger.log(String.format("Getting BuildConfigField: %s from BuildConfigClass: %s", fieldName, buildConfigClass.getName()));

            Field field = buildConfigClass.getDeclaredField(fieldName);
            field.setAccessible(true);

            // Field.get ignores its argument for a static field, so passing the class works; a
            // non-String field throws ClassCastException, which is caught.
            buildConfigField = (String) field.get(buildConfigClass);
        }
        catch (Exception e) {
            android.util.Log.e(TAG, String.format("Error Getting BuildConfigField: %s , %s", fieldName, e));
        }

        // Empty becomes null, so callers only test for null.
        if(buildConfigField != null && buildConfigField.isEmpty()) {
            buildConfigField = null;
        }

        return buildConfigField;
    }

    /**
     * Runs before mLogger is assigned, so mLogger is still null inside it.
     */
    protected abstract void permissionVerification();

    /**
     * Subclass hook; -1 means unknown and makes getStatusBarHeight fall back to the window frame.
     */
    protected int getStatusBarHeightFromNotificationPanel(){
        return -1;
    }

    /**
     * Starts from the view's padding, raised to at least the given top and bottom offsets, and
     * merges in through Insets.max the status bar overlap, the navigation bar overlap and, when
     * they leave room, the insets of views floating over it. A null view gives no insets.
     */
    @Override
    public Insets estimateScrollingViewInsets(Activity activity, View scrollableView, int topOffset, int bottomOffset) {
        if(scrollableView == null) {
            return Insets.NONE;
        }
        Insets insets = Insets.of(
                scrollableView.getPaddingLeft(),
                Math.max(scrollableView.getPaddingTop(), topOffset),
                scrollableView.getPaddingRight(),
                Math.max(scrollableView.getPaddingBottom(), bottomOffset));

        Rect frame = new Rect();
        scrollableView.getGlobalVisibleRect(frame);

        // A missing status bar view makes findViewById return null; the NullPointerException is
        // swallowed and no status bar inset is added.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            Rect statusBarRect = new Rect();
            try {
                activity.findViewById(android.R.id.statusBarBackground).getGlobalVisibleRect(statusBarRect);
                // intersect shrinks statusBarRect to the overlap, so only the covered height
                // counts.
                if (statusBarRect.intersect(frame)) {
                    insets = Insets.max(insets, Insets.of(0, statusBarRect.height(), 0, 0));
                }
            } catch (NullPointerException ignored) {

            }
        }

        // Navigation bar insets estimation
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP)
        {
            Rect navigationBarRect = new Rect();
            View navigationBarView = activity.findViewById(android.R.id.navigationBarBackground);

            if(navigationBarView != null)
            {
                navigationBarView.getGlobalVisibleRect(navigationBarRect);

                if (navigationBarRect.intersect(frame))
                {
                    Insets navigationBarInsets;
                    // A bar wider than tall lies along the bottom; otherwise its left edge tells
                    // left from right. Example: a 1080x126 rect gives a bottom inset of 126.
                    if(navigationBarRect.height() < navigationBarRect.width()) {
                        // Navigation bar at the bottom
                        navigationBarInsets = Insets.of(0, 0, 0, navigationBarRect.height());
                    }
                    else if(navigationBarRect.left == 0) {
                        // Navigation bar at the left
                        navigationBarInsets = Insets.of(navigationBarRect.width(), 0, 0, 0);
                    }
                    else {
                        // Navigation bar at the right
                        navigationBarInsets = Insets.of(0, 0, navigationBarRect.width(), 0);
                    }

                    insets = Insets.max(insets, navigationBarInsets);
                }
            }
            else {
                // No navigation bar view - estimate its rect from the screen size and the resources
                Point deviceScreenSize = getRealScreenSize(activity);
                int navigationBarHeightFromConfiguration = getNavigationBarHeightFromConfiguration(activity);
                int defaultDeviceOrientation = activity.getResources().getConfiguration().orientation;
                // The estimated rect is a strip along the bottom in portrait and along the right
                // edge otherwise, with the framework dimension as its thickness.
                Rect deviceNavigationBarRect =
                        defaultDeviceOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ?
                                new Rect(0, (deviceScreenSize.y - navigationBarHeightFromConfiguration), deviceScreenSize.x, deviceScreenSize.y)
                                : new Rect((deviceScreenSize.x - navigationBarHeightFromConfiguration), 0, deviceScreenSize.x, deviceScreenSize.y);

                if(Rect.intersects(deviceNavigationBarRect, frame)) {
                    Insets navigationBarInsets = defaultDeviceOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ?
                            Insets.of(0, 0, 0, navigationBarHeightFromConfiguration) : Insets.of(0, 0, navigationBarHeightFromConfiguration, 0);
                    insets = Insets.max(insets, navigationBarInsets);
                }
            }
        }

        Insets floatingViewsInsets = estimateFloatingViewsInsets(scrollableView);
        // Example: a 1500 px view with floating insets of 200 on top and 1300 at the bottom leaves
        // 1500 - 100 = 1400, less than 1500, so the floating insets are dropped.
        if(scrollableView.getHeight() - MINIMAL_SCROLLING_GAP < floatingViewsInsets.top + floatingViewsInsets.bottom){
            // We need to have some scrollable height, that we can use for scrolling
            // So if the floating insets leave no scrollable space, they are ignored
            mLogger.log("Floating view insets result with fully overlapping scrollable height: " + floatingViewsInsets);
            return insets;
        }
        mLogger.log("Estimated floating insets: " + floatingViewsInsets);
        return Insets.max(insets, floatingViewsInsets);
    }

    /**
     * Starts the ancestor walk at the view's parent.
     */
    private Insets estimateFloatingViewsInsets(View scrollableView) {
        if(scrollableView == null){
            return Insets.NONE;
        }
        return estimateFloatingViewsInsets(scrollableView, scrollableView.getParent());
    }

    /**
     * Walks up the ancestors, stopping at a null or at one whose parent is not a ViewGroup, so
     * that topmost level is not scanned. At each level every visible, unmarked child that overlaps
     * the scrollable view without containing it adds an inset on the side it covers, merged with
     * the levels above.
     */
    private Insets estimateFloatingViewsInsets(View scrollableView, ViewParent currentView){
        if(currentView == null || !(currentView.getParent() instanceof ViewGroup)){
            return Insets.NONE;
        }
        ViewGroup parentViewGroup = (ViewGroup) currentView;
        if(parentViewGroup.getVisibility() != View.VISIBLE){
            return Insets.NONE;
        }
        Rect originalRect = new Rect();
        scrollableView.getGlobalVisibleRect(originalRect);

        Insets insets = Insets.NONE;

        for(int i = 0; i < parentViewGroup.getChildCount(); i++){
            View childView = parentViewGroup.getChildAt(i);
            if(childView == scrollableView){
                // We handle scrollableView insets separately
                continue;
            }
            if(isViewIgnoredForFloatingEstimation(childView)){
                continue;
            }

            Rect childRect = new Rect();
            childView.getGlobalVisibleRect(childRect);
            if(childRect.contains(originalRect)){
                // Skip any views that do contain scrollable completely
                mLogger.log("Floating estimation skipping view: " + childView + " since it contains the scrollable view");
                continue;
            }
            // intersect also shrinks childRect to the overlap, which the inset arithmetic below
            // uses.
            if(!childRect.intersect(originalRect)){
                // Rects didn't intersect - so there are no insets
                continue;
            }

            // Child is floating above scrollable - should estimate insets

            int topInsets = childRect.bottom - originalRect.top;
            int bottomInsets = originalRect.bottom - childRect.top;

            // Example: scrollable 0..1000 with an overlap of 0..150 gives topInsets 150 and
            // bottomInsets 1000; the larger leftover, 850, passes the 100 px gap, and since 850
            // beats 0 the view becomes a top inset of 150. An overlap that leaves under 100 px
            // either way is charged to the left or right instead.
            if(Math.max(originalRect.height() - topInsets, originalRect.height() - bottomInsets) < MINIMAL_SCROLLING_GAP){
                // The overlap leaves almost no height - use left/right insets instead
                mLogger.log("ChildView rect: " + childRect + " covering significant scrolling part of scrollable view");
                int leftInsets = childRect.right - originalRect.left;
                int rightInsets = originalRect.right - childRect.left;
                // The side that leaves more width wins, in the same way as top and bottom below.
                if(originalRect.width() - leftInsets > originalRect.width() - rightInsets){
                    insets = Insets.max(insets, Insets.of(leftInsets, 0, 0, 0));
                } else {
                    insets = Insets.max(insets, Insets.of(0, 0, rightInsets, 0));
                }
            } else {
                if(originalRect.height() - topInsets > originalRect.height() - bottomInsets){
                    insets = Insets.max(insets, Insets.of(0, topInsets, 0, 0));
                } else {
                    insets = Insets.max(insets, Insets.of(0, 0, 0, bottomInsets));
                }
            }

        }

        return Insets.max(insets, estimateFloatingViewsInsets(scrollableView, currentView.getParent()));
    }

    /**
     * Leaves out null and invisible views and views whose content description or tag text contains
     * either marker word; String.valueOf turns a missing value into "null", which matches neither.
     */
    private boolean isViewIgnoredForFloatingEstimation(View view){
        if(view == null || view.getVisibility() != View.VISIBLE){
            return true;
        }
        String[] tags = new String[]{String.valueOf(view.getContentDescription()), String.valueOf(view.getTag())};
        for(String tag : tags) {
            if (tag.contains("EyesAppium") || tag.contains("Applitools")) {
                mLogger.log("Floating estimation ignoring view: " + view + " with tags: " + Arrays.toString(tags));
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the framework's navigation bar dimension for the current orientation, portrait or
     * landscape.
     */
    @SuppressLint("InternalInsetResource")
    protected int getNavigationBarHeightFromConfiguration(Context context) {
        int navigationBarHeight = 0;
        Resources resources = context.getResources();
        int orientation = resources.getConfiguration().orientation;
        try {
            navigationBarHeight = resources.getDimensionPixelSize(resources.getIdentifier(
                    orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                            "navigation_bar_height_landscape", "dimen", "android"));
        } catch (NullPointerException e) {
        }
        return navigationBarHeight;
    }

    /**
     * Tests whether the content view starts above the status bar's bottom or ends inside the
     * estimated navigation bar strip. STATUS_BAR and NAVIGATION_BAR ask about one bar; any other
     * mode with its lowest bit set needs both bars to overlap, and the rest give false.
     */
    @Override
    public boolean isContentUnderBars(Activity activity, int barsMode){
        View contentView = getContentView(activity);
        Point deviceScreenSize = getRealScreenSize(activity);
        int[] location = new int[2];
        contentView.getLocationOnScreen(location);
        boolean statusBarOccludes = location[1] < getStatusBarHeight(activity);
        // Example: content at y 0 with height 2400 on a 2400 px display with a 126 px bar ends
        // past 2274, so the navigation bar overlaps.
        boolean navBarOccludes = location[1] + contentView.getHeight() > deviceScreenSize.y - getNavigationBarHeightFromConfiguration(activity);
        // bit 1 - status bar, bit 2 - navigation bar
        if(barsMode == STATUS_BAR){
            return statusBarOccludes;
        }
        if(barsMode == NAVIGATION_BAR){
            return navBarOccludes;
        }
        if(((barsMode & 1) | 2) == 3){
            return navBarOccludes && statusBarOccludes;
        }
        return false;
    }

    @Override
    public View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Fresh metrics of the default display, read through the current activity's window manager.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        Context context = getCurrentActivity();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * True when the snapshot library class loads by name; takeVHS reaches the same class by
     * reflection.
     */
    @Override
    public boolean isUfgSdkAvailable() {
        try {
            Class.forName(VHS_CAPTURE_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The library's capture(Activity) gives the PNG bytes and runs on the UI thread, while this
     * thread waits up to DEFAULT_MATCH_TIME (30 s). The resource is named after the last part of
     * the library's content type, because the upload builds the content type back from the name.
     */
    @Override
    public GridResource takeVHS() {
        final Activity activity = getCurrentActivity();
        // Holds the capture result or the thrown error; the runnable fills it on the UI thread and
        // the latch makes it visible to this thread.
        final Object[] capture = {null};
        final CountDownLatch captureLatch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    capture[0] = Class.forName(VHS_CAPTURE_CLASS).getMethod("capture", Activity.class).invoke(null, activity);
                } catch (Throwable tr) {
                    // Reflection wraps errors thrown by capture itself, so the cause is stored to
                    // log the real failure.
                    capture[0] = tr instanceof InvocationTargetException ? tr.getCause() : tr;
                } finally {
                    captureLatch.countDown();
                }
            }
        });
        try {
            // Waits at most 30000 ms; on timeout null is returned.
            if (!captureLatch.await(DEFAULT_MATCH_TIME, TimeUnit.MILLISECONDS)) {
                logError("takeVHS: the capture timed out");
                return null;
            }
            // Anything other than a byte array, including a stored error or a null result, counts
            // as a failed capture.
            if (!(capture[0] instanceof byte[])) {
                logError("takeVHS: the capture failed: " + capture[0]);
                return null;
            }
            byte[] data = (byte[]) capture[0];
            String contentType = (String) Class.forName(VHS_CAPTURE_CLASS).getMethod("getContentType").invoke(null);
            // Example: a content type of the form type/subtype gives the name subtype; with no
            // slash, lastIndexOf gives -1 and the whole string is kept. The hash is taken over the
            // captured bytes.
            return new GridResource(contentType.substring(contentType.lastIndexOf('/') + 1), data, GeneralUtils.getSha256hash(data));
        } catch (Exception e) {
            logError("takeVHS: " + e);
            return null;
        }
    }

}
