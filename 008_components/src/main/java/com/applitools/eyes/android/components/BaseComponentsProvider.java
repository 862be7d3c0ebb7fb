/*
 * Captures an Android activity's screen or a single view as a bitmap, and works out the status
 * bar, navigation bar and screen heights used to crop it. captureViewportScreenshot draws the
 * decor view on the UI thread. It can then lay a dimming layer and the dialog view over the
 * result, and crops off the status and application bars using those metrics. Last, it paints
 * content that a plain draw leaves blank onto the cropped bitmap: the subclass's map hook runs
 * first, then TextureView frames, then PlayerView video surfaces. captureFrame and
 * getBitmapFromView are lighter paths for a region or one view. Several steps block the caller, by
 * latch or by polling, until work posted to the UI thread or a callback has finished; the
 * application bar height, dialog view and map check come from subclasses.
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
import android.util.Log;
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
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.common.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An abstract class for the basic provider implementation.
 */
public abstract class BaseComponentsProvider implements IComponentsProvider {

    /**
     * Timeout in milliseconds (30 000) for the polling loops that wait for a video surface, a
     * PixelCopy result or a WebView page load.
     */
    public static final int DEFAULT_MATCH_TIME = 30 * 1000;

    /**
     * Log tag, used only by the WebView branch of getBitmapFromView, which logs through
     * android.util.Log rather than a passed Logger.
     */
    private static final String TAG = BaseComponentsProvider.class.getSimpleName();

    /**
     * Disables cursors.
     * @param activity The Activity instance under test.
     */
    private void disableCursors(final Activity activity, Logger logger) {

        // The first child of the content frame is taken as the app's layout, so this finds only
        // EditTexts under that child.
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) contentView.getChildAt(0);
        // An empty content frame gives a null child here, and the capture ends with
        // ObjectNotFoundException before anything is drawn.
        if (layout == null) {
            throw new ObjectNotFoundException("The main layout is not presented on the screen");
        }
        // Off the main thread, the search below runs only once the UI queue has reached a runnable
        // posted to the layout, or after the 10 s limit.
        waitWhileViewIsReady(layout, logger);

        List<Class<?>> editTextsClasses = new ArrayList<>();
        editTextsClasses.add(EditText.class);
        // Collects the views under the layout that match the class list, which holds only
        // EditText.
        List<View> editTexts = ViewsUtils.findAll(layout, editTextsClasses);
        for (Object object : editTexts) {
            // The instanceof check guards the cast made later inside the runnable.
            if (object instanceof EditText) {
                // Cursor changes are queued on the UI thread; this method returns without waiting
                // for them to run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)object).setCursorVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Blocks a background caller until a runnable posted to the view has run, meaning the UI
     * thread has processed everything queued before it, or until 10 seconds pass.
     */
    private void waitWhileViewIsReady(View view, Logger logger) {
        // On the main thread the posted runnable cannot run while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) { return; }
        // AtomicBoolean makes the write done on the UI thread visible to the thread spinning
        // below.
        final AtomicBoolean isReady = new AtomicBoolean(false);
        view.post(new Runnable() {
            @Override
            public void run() {
                isReady.set(true);
            }
        });

        long startTime = System.currentTimeMillis();
        // On timeout it only logs and breaks, so the caller carries on whether or not the post
        // ran.
        while (!isReady.get()) {
            long elapsedTime = System.currentTimeMillis() - startTime;

            // 10 * 1000 ms is 10 s, a limit separate from DEFAULT_MATCH_TIME.
            if (elapsedTime > 10 * 1000) {
                logger.log("Decor View do not located on the screen yet");
                break;
            }
        }
    }

    /**
     * @param activity The Activity instance under test.
     * @return The AUT activity's view.
     */
    @Override
    public View getDecorView(Activity activity, Logger logger) {
        View decorView = activity.getWindow().getDecorView();
        
        // Callers read the decor view's width and height right after this, so the wait lets
        // pending UI work ahead of the post finish first.
        waitWhileViewIsReady(decorView, logger);

        return decorView;
    }

    /**
     * Note that getRealScreenSize and getAppUsableScreenSize return different sizes only on
     * android 4.4 and above where we have navigation bar on the bottom of the screen.
     * @param context The AUT's context.
     * @return The bottom pixel coordinate of navigation bar, or 0 if it's not visible.
     */
    @Override
    public int getBottomNavigationBarHeight(Context context) {
        // Usable size comes from Display.getSize and real size from getRealSize or raw values; the
        // system bar area is the difference between them.
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            // A side navigation bar is not at the bottom, so the bottom bar height is 0. Example:
            // real 1920x1080, usable 1794x1080 returns 0. This check runs before the bottom check.
            return 0;
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            // The Point is built only to read its y, so the result is realY minus usableY; for
            // example, real 1080x1920 and usable 1080x1794 give 126.
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y;
        }

        // navigation bar is not present
        return new Point().y;
    }

    /**
     * Size of the display area that Display.getSize reports for the app, which the caller compares
     * with the real size.
     */
    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The assert is checked only when assertions are enabled; otherwise a null service fails
        // on the next line with NullPointerException.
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

        // API 17 and above use getRealSize; older versions call getRawWidth and getRawHeight by
        // reflection.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            try {
                // Reflection failures are ignored and leave size at 0,0; the usable size is then
                // larger, so getBottomNavigationBarHeight matches neither case and returns 0.
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) { }
        }
        return size;
    }

    /**
     * @param view    current view
     * @return current activity from view
     */
    protected Activity getActivityFromViewContext(View view) {
        Activity activity;
        // On API 24 and above the context comes from the content view found under view; if there
        // is none, findViewById returns null and the call throws NullPointerException.
        if(Build.VERSION.SDK_INT >= 24) {
             activity = scanForActivity(view.findViewById(android.R.id.content).getContext());
        }
        else {
             // Below API 24 the view's own context is unwrapped, and a failed unwrap throws; on
             // API 24 and above a null result is returned as it is.
             activity = scanForActivity(view.getContext());
            if(activity == null) {
                throw new IllegalStateException("Could not get activity!");
            }
        }
        return activity;
    }

    /**
     * Recursively unwraps ContextWrapper chains through getBaseContext until it reaches an
     * Activity, and returns null for a null context or a non-wrapper one; a ContextThemeWrapper
     * around an Activity yields the Activity after one step.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * Status bar visible only if the application using full screen.
     * @param context The app's context.
     * @return The status bar height (if applicable).
     */
    @Override
    public int getStatusBarHeight(Context context) {
        int result = 0;

        // The platform dimen is looked up by name; getIdentifier returns 0 when it is missing,
        // which leaves result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        // For an Activity the height is kept only when decor height equals bottom nav height plus
        // screen height; for example, decor 1920, nav 0 and screen 1794 leave 126, so the result
        // is 0. Non-Activity contexts get the resource value unchanged.
        if (context instanceof Activity) {
            if (((Activity)context).getWindow().getDecorView().getHeight() - getBottomNavigationBarHeight(context)
                    - getScreenHeight((Activity) context) != 0) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * @param activity The Activity instance under test.
     * @return The screen height.
     */
    @Override
    public int getScreenHeight(Activity activity) {
        // heightPixels of the display metrics that ComponentsUtils returns for the activity.
        return ComponentsUtils.getDisplayMetrics(activity).heightPixels;
    }

    /**
     * Captures a screenshot of the activity's viewport.
     * @param activity The Activity instance under test.
     * @param hideCaret  - hides the caret of edit texts
     * @return The captured bitmap.
     */
    @Override
    public Bitmap captureViewportScreenshot(
            final Activity activity,
            boolean withStatusBar,
            boolean withActionBar,
            boolean includeAllLayers,
            boolean hideCaret,
            final Logger logger) {

        // Hiding carets runs first and throws if the activity's content frame has no child.
        if (hideCaret) {
            disableCursors(activity, logger);
        }

        final View decoderView = getDecorView(activity, logger);
        // The bitmap matches the decor view's size; a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decoderView.getWidth(), decoderView.getHeight(),
                Bitmap.Config.ARGB_8888);

        // On the main thread the decor view is drawn directly; otherwise the draw is posted and
        // this thread blocks on the latch until it has run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            decoderView.draw(new Canvas(bitmap));
        } else {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final Bitmap finalBitmap = bitmap;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        decoderView.draw(new Canvas(finalBitmap));
                    } catch (Exception e) {
                    } finally {
                        // countDown sits in finally so await returns even if the draw throws,
                        // leaving the bitmap only partly drawn.
                        countDownLatch.countDown();
                    }
                }
            });

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting is turned into an unchecked RuntimeException that
                // keeps the cause.
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }

        if (includeAllLayers) {
            // getDialogView comes from the implementing class; a null result skips the whole
            // overlay step.
            View dialogView = getDialogView();
            if (dialogView != null) {
                int[] location = new int[2];
                dialogView.getLocationOnScreen(location);
                Bitmap dialogBitmap = getDialogBitmap(dialogView);
                // overlay returns new bitmaps, so the whole frame is first covered by the dimming
                // layer, and the dialog is then drawn on top at its screen position shifted by its
                // padding, which matches getDialogBitmap trimming that padding off.
                bitmap = overlay(bitmap, getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()), 0, 0);
                bitmap = overlay(bitmap, dialogBitmap, location[0] + dialogView.getPaddingLeft(), location[1] + dialogView.getPaddingTop());
            }
        }

        int[] location = new int[2];
        // The decor view's on-screen y position shifts the crop below, so a window placed lower on
        // screen gets a correspondingly smaller top offset.
        decoderView.getLocationOnScreen(location);
        Bitmap croppedBitmap;

        int screenHeight = getScreenHeight(activity);

        // withActionBar matters only when the status bar is excluded; with it included, the top
        // screenHeight rows are kept.
        if (!withStatusBar) {
            int heightOffset = getStatusBarHeight(activity);
            if (!withActionBar) {
                heightOffset += getApplicationBarHeight(activity);
            }

            // Example: screen 1794, status bar 63, app bar 147, decor y 0, both flags false gives
            // an offset of 210 and a crop height of 1584, so rows 210 to 1793 are kept.
            int cropHeight = screenHeight - heightOffset + location[1];
            if (cropHeight <= bitmap.getHeight()) {
                croppedBitmap = Bitmap.createBitmap(bitmap, 0, heightOffset - location[1], bitmap.getWidth()
                        , screenHeight - heightOffset + location[1]);

            } else {
                // If the computed height is taller than the bitmap, the whole bitmap is copied
                // uncropped.
                croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        } else {
            // Requires the bitmap to be at least screenHeight tall, because createBitmap throws
            // IllegalArgumentException past the source's bounds.
            croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), screenHeight);
        }

        // The three passes paint into croppedBitmap in this order, so PlayerView content is drawn
        // last and lands over anything earlier at the same spot.
        checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, croppedBitmap, logger);
        checkActivityForTextureView(activity, withStatusBar, withActionBar, croppedBitmap, logger);
        checkActivityExoPlayerView(activity, withStatusBar, withActionBar, croppedBitmap, logger);

        return croppedBitmap;
    }

    /**
     * Subclass hook that gets the cropped bitmap and the same flags, so it can paint map content
     * using the same offsets as the other passes.
     */
    protected abstract void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap croppedBitmap, Logger logger);

    /**
     * Check Activity for PlayerView of com.google.android.exoplayer2.ui
     * @param activity - The app's activity
     * @param withStatusBar - Whether to include the status bar
     * @param withActionBar - Whether to include the action bar
     * @param originalScreenshot - current screenshot of activity
     * @param logger - logger
     */
    private void checkActivityExoPlayerView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap originalScreenshot, Logger logger) {
        // Starting empty means a missing PlayerView class leaves nothing to process and reaches
        // the not-found branch.
        List<View> foundViews = new ArrayList<>();

        try {
            ViewGroup decoderView = (ViewGroup) getDecorView(activity, logger);
            List<Class<?>> viewsClasses = new ArrayList<>();
            // Loading the class by name keeps the player library optional; without it the log runs
            // here and again in the else branch.
            Class<?> exoPlayerViewType = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
            viewsClasses.add(exoPlayerViewType);
            foundViews = ViewsUtils.findAll(decoderView, viewsClasses);
        } catch (ClassNotFoundException ignored) {
            logger.log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }

        if (!foundViews.isEmpty()) {
            for (View view : foundViews) {
                try {
                    // Each view's video surface is fetched by reflection; a reflection failure is
                    // logged and the loop moves on to the next view.
                    Method getVideoSurfaceView = view.getClass().getMethod("getVideoSurfaceView");
                    // Only SurfaceView and available TextureView results are painted; any other
                    // view type is passed over.
                    View videoView = (View) getVideoSurfaceView.invoke(view);

                    int[] location = new int[2];
                    videoView.getLocationOnScreen(location);

                    if (videoView instanceof SurfaceView) {
                        final SurfaceView surfaceView = (SurfaceView) videoView;
                        // An existing surface gets no callback, so it counts as loaded and no
                        // callback is added.
                        final boolean[] isLoaded = {surfaceView.getHolder().getSurface().isValid()};

                        // The callback is only queued on the UI thread; the polling below is what
                        // waits for it.
                        if (!isLoaded[0]) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loaded flag is set by surfaceCreated, or by surfaceChanged
                                // after it holds the UI thread for about 3000 ms. The callback
                                // removes itself once it fired.
                                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        holder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                        long startTime = System.currentTimeMillis();
                                        long elapsedTime;
                                        do {
                                            elapsedTime = System.currentTimeMillis() - startTime;
                                        } while (elapsedTime <= 3000);
                                        holder.removeCallback(this);
                                        isLoaded[0] = true;
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {

                                    }
                                });
                            }
                        });

                        // Polls up to DEFAULT_MATCH_TIME; a timeout returns from the whole method,
                        // so remaining PlayerViews are not handled.
                        if (!isLoaded[0]) {
                            long startTime = System.currentTimeMillis();
                            long elapsedTime;
                            while (!isLoaded[0]) {
                                elapsedTime = System.currentTimeMillis() - startTime;
                                if (elapsedTime > DEFAULT_MATCH_TIME) {
                                    logger.verbose("Failed to grab screenshot from SurfaceView");
                                    return;
                                }
                            }
                            logger.verbose("Screenshot was grabbed from SurfaceView");
                        }

                        // One-element arrays let the anonymous listener set a flag that the
                        // polling loop reads.
                        final boolean[] isCaptured = {false};
                        // The copy target matches the SurfaceView's size, and PixelCopy fills it
                        // with the surface's current frame.
                        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);

                        // PixelCopy is available from API 24; below it the method returns and
                        // remaining views are skipped. Any copyResult, success or not, ends the
                        // wait. The result is delivered on a dedicated thread, so the wait also
                        // works on the main thread.
                        if (Build.VERSION.SDK_INT >= 24) {
                            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
                            handlerThread.start();
                            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    isCaptured[0] = true;
                                    // quitSafely stops the helper thread once the delivered result
                                    // has been handled, so each request uses one thread for one
                                    // result.
                                    handlerThread.quitSafely();
                                }
                            }, new Handler(handlerThread.getLooper()));
                        } else {
                            logger.verbose("Screenshots for SurfaceView is available from API 24 and above");
                            return;
                        }

                        // Same timeout rule as the surface wait: it gives up on this and all later
                        // views.
                        if (!isCaptured[0]) {
                            long startTime = System.currentTimeMillis();
                            long elapsedTime;
                            while (!isCaptured[0]) {
                                elapsedTime = System.currentTimeMillis() - startTime;
                                if (elapsedTime > DEFAULT_MATCH_TIME) {
                                    logger.verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                                    return;
                                }
                            }
                        }

                        Canvas originalCanvas = new Canvas(originalScreenshot);
                        // The cropped screenshot starts as many rows below the screen top as the
                        // crop removed, so the same bar heights are subtracted; for example, y 400
                        // with status 63 and app bar 147, both flags false, draws at 190.
                        int heightOffset = location[1];
                        if (!withStatusBar) {
                            heightOffset -= getStatusBarHeight(activity);
                        }
                        if (!withStatusBar && !withActionBar) {
                            heightOffset -= getApplicationBarHeight(activity);
                        }

                        originalCanvas.drawBitmap(bitmap, location[0], heightOffset, null);
                    } else if (videoView instanceof TextureView && ((TextureView) videoView).isAvailable()) {
                        TextureView texture = (TextureView) videoView;
                        Bitmap textureBitmap = texture.getBitmap();

                        Canvas originalCanvas = new Canvas(originalScreenshot);

                        int heightOffset = location[1];
                        if (!withStatusBar) {
                            heightOffset -= getStatusBarHeight(activity);
                        }
                        if (!withStatusBar && !withActionBar) {
                            heightOffset -= getApplicationBarHeight(activity);
                        }

                        originalCanvas.drawBitmap(textureBitmap, location[0], heightOffset, null);
                    }
                } catch (NoSuchMethodException ignored) {
                    logger.verbose("checkActivityExoPlayerView() - NoSuchMethodException");
                } catch (IllegalAccessException ignored) {
                    logger.verbose("checkActivityExoPlayerView() - IllegalAccessException");
                } catch (InvocationTargetException ignored) {
                    logger.verbose("checkActivityExoPlayerView() - InvocationTargetException");
                }
            }
        } else {
            // Also reached when the class loads but the decor view holds no PlayerView.
            logger.log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }
    }

    /**
     * Check Activity for TextureView
     * @param activity - The app's activity
     * @param withStatusBar - Whether to include the status bar
     * @param withActionBar - Whether to include the action bar
     * @param originalScreenshot - current screenshot of activity
     * @param logger
     */
    private void checkActivityForTextureView(Activity activity, boolean withStatusBar, boolean withActionBar, Bitmap originalScreenshot, Logger logger) {
        // The decor view is searched from the top, so TextureViews in any part of the window are
        // found.
        ViewGroup decoderView = (ViewGroup) getDecorView(activity, logger);

        List<Class<?>> viewsClasses = new ArrayList<>();
        viewsClasses.add(TextureView.class);
        List<View> foundViews = ViewsUtils.findAll(decoderView, viewsClasses);

        if (!foundViews.isEmpty()) {
            logger.log(foundViews.size() + " TextureView(s) were found");

            for (View view : foundViews) {
                // Unavailable textures are skipped; each available one is drawn in list order, so
                // later ones cover earlier ones where they overlap.
                if (view instanceof TextureView && ((TextureView) view).isAvailable()) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    TextureView texture = (TextureView) view;
                    Bitmap textureBitmap = texture.getBitmap();

                    Canvas originalCanvas = new Canvas(originalScreenshot);

                    // Same offset rule as the PlayerView pass, so a texture lands where it sits
                    // within the cropped frame.
                    int heightOffset = location[1];
                    if (!withStatusBar) {
                        heightOffset -= getStatusBarHeight(activity);
                    }
                    if (!withStatusBar && !withActionBar) {
                        heightOffset -= getApplicationBarHeight(activity);
                    }

                    originalCanvas.drawBitmap(textureBitmap, location[0], heightOffset, null);
                }
            }
        } else {
            logger.log("TextureView(s) were not found");
        }
    }

    /**
     * @param activity The Activity instance under test.
     * @return true - status bar is visible, otherwise - false.
     */
    private boolean isStatusBarVisible(Activity activity) {
        // The top of the visible display frame is taken as the status bar height, and any nonzero
        // value counts as visible.
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        return statusBarHeight != 0;
    }

    /**
     * Acts only on an EditText and requires its context to be an Activity, since the cast throws
     * ClassCastException otherwise; the change is queued, not awaited.
     */
    private void disableCursor(View view) {
        if (view instanceof EditText) {
            EditText et = ((EditText) view);

            ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    et.setCursorVisible(false);
                }
            });
        }
    }

    /**
     * Returns a new bitmap with the root's size and config: the root is drawn at identity, then
     * the overlay at (left, top), with any part outside clipped; both inputs stay unchanged.
     */
    private Bitmap overlay(Bitmap rootBmp, Bitmap overlayBmp, int left, int top) {
        Bitmap bmOverlay = Bitmap.createBitmap(rootBmp.getWidth(), rootBmp.getHeight(), rootBmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(rootBmp, new Matrix(), null);
        canvas.drawBitmap(overlayBmp, left, top, null);

        return bmOverlay;
    }

    /**
     * Captures the whole view with carets hidden, then trims its padding; for example, a 500x300
     * view with 20 px padding on each side yields a 460x260 bitmap taken from (20, 20).
     */
    private Bitmap getDialogBitmap(View view) {
        Bitmap bitmap = getBitmapFromView(view, true);
        return Bitmap.createBitmap(bitmap, view.getPaddingLeft(), view.getPaddingTop(),
                view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight()),
                view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom()));
    }

    /**
     * A full-size bitmap filled with the single color parsed from the constant, used as the
     * dimming layer under a dialog.
     */
    private Bitmap getDarkenedBackground(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        return bitmap;
    }

    /**
     * Captures a bitmap from a given view.
     * @param view The view to capture.
     * @return The captured bitmap.
     */
    @Override
    public Bitmap getBitmapFromView(View view, boolean hideCaret) {
        // The bitmap matches the view's size; a view with zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (view instanceof WebView) {

            // A one-element array lets both the runnable and the WebViewClient set the flag that
            // this thread polls.
            final boolean [] pageIsLoaded = {false};

            ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread it replaces the WebViewClient, enables JavaScript, switches
                    // to a software layer and reloads the current URL; the flag turns true only on
                    // onPageFinished.
                    pageIsLoaded[0] = false;
                    ((WebView) view).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            pageIsLoaded[0] = false;
                        }
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            pageIsLoaded[0] = true;
                        }
                    });

                    ((WebView) view).getSettings().setJavaScriptEnabled(true);
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    ((WebView) view).loadUrl(((WebView) view).getUrl());
                }
            });

            // Polls up to DEFAULT_MATCH_TIME; on timeout it breaks out and still draws whatever
            // the page shows.
            if (!pageIsLoaded[0]) {
                long startTime = System.currentTimeMillis();

                long elapsedTime;
                while (!pageIsLoaded[0]) {
                    elapsedTime = System.currentTimeMillis() - startTime;
                    if (elapsedTime > DEFAULT_MATCH_TIME) {
                        Log.d(TAG, "VIEW - Failed to grab screenshot from WebView");
                        break;
                    }
                }
                Log.d(TAG, "VIEW - Screenshot is grabbed from WebView");
            }

            // The drawing cache is enabled around the draw and turned off afterwards.
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();

            int iHeight = bitmap.getHeight();
            canvas.drawBitmap(bitmap, 0, iHeight, paint);
            view.draw(canvas);
            view.setDrawingCacheEnabled(false);
        }else if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            // The frame copied from the texture replaces the bitmap allocated above.
            bitmap = textureView.getBitmap();
        }else if (view instanceof ViewGroup) {
            if (hideCaret) {
                disableCursor(view);
            }
            // The white fill comes first, so transparent parts of the view come out white rather
            // than transparent.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            view.draw(canvas);
            // After the plain draw, the first available TextureView inside the group is painted
            // over its area.
            checkForInnerViews((ViewGroup) view, bitmap);
        }else {
            if (hideCaret) {
                disableCursor(view);
            }
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            view.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Returns the view's bounds to use as region.
     *
     * @param view The view from which to take the bounds position and size.
     * @return An array of int[left, top, width, height]
     */
    @Override
    public int[] getViewPositionAndSize(View view) {
        // Left and top are screen coordinates; for example, a 200x80 view at screen (40, 300)
        // gives {40, 300, 200, 80}.
        int[] res = new int[4];
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        res[0] = position[0];
        res[1] = position[1];
        res[2] = view.getWidth();
        res[3] = view.getHeight();
        return res;
    }

    @Override
    public Bitmap captureFrame(
            final Activity activity,
            Region region,
            boolean hideCaret,
            Logger logger) {

        if (hideCaret) {
            disableCursors(activity, logger);
        }

        // Runs the visible-frame status bar check before the decor view is drawn.
        isStatusBarVisible(activity);

        final View decoderView = getDecorView(activity, logger);
        final Bitmap bitmap = Bitmap.createBitmap(decoderView.getWidth(), decoderView.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Same draw-and-wait scheme as captureViewportScreenshot: a direct draw on the main
        // thread, otherwise a posted draw and a latch.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            decoderView.draw(new Canvas(bitmap));
        } else {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        decoderView.draw(new Canvas(bitmap));
                    } catch (Exception e) {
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

        // A region width of 0 means the full decor width; height gets no default, so a height of 0
        // makes createBitmap throw.
        int width = region.getWidth();
        if (width == 0) {
            width = decoderView.getWidth();
        }

        // Region coordinates are relative to the decor bitmap, and the region must fit inside it
        // or createBitmap throws IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), width, region.getHeight());
    }

    /**
     * Draws the content of heavy inner views (such as TextureView) onto the given bitmap.
     *
     * @param viewGroup   The view group to search in.
     * @param bitmap      The bitmap to draw on.
     */
    private void checkForInnerViews(ViewGroup viewGroup, Bitmap bitmap) {
        checkForTextureView(viewGroup, bitmap);
    }

    /**
     * Draws the content of the first TextureView found in the view group onto the given bitmap.
     *
     * @param viewGroup   The view group to search in.
     * @param bitmap      The bitmap to draw on.
     */
    private void checkForTextureView(ViewGroup viewGroup, Bitmap bitmap) {

        List<Class<?>> viewsClasses = new ArrayList<>();
        viewsClasses.add(TextureView.class);
        // Only the single view that findView returns is handled, so any further TextureViews are
        // not painted.
        View foundView = ViewsUtils.findView(viewGroup, viewsClasses);

        if (foundView != null && foundView instanceof TextureView && ((TextureView) foundView).isAvailable()) {
            TextureView texture = (TextureView) foundView;
            Bitmap textureBitmap = texture.getBitmap();

            Canvas originalCanvas = new Canvas(bitmap);
            // The position is relative to the view group, not the screen, because the bitmap being
            // painted is the group's own capture.
            int[] location = getLocation(viewGroup, texture);
            originalCanvas.drawBitmap(textureBitmap, location[0], location[1], null);
        }
    }

    private int[] getLocation (ViewGroup parent, View currentView) {
        Rect offsetViewBounds = new Rect();
        // getDrawingRect gives the view's local rectangle, including its scroll;
        // offsetDescendantRectToMyCoords maps it into the parent's coordinates, and it throws
        // IllegalArgumentException if the view is not a descendant.
        currentView.getDrawingRect(offsetViewBounds);
        parent.offsetDescendantRectToMyCoords(currentView, offsetViewBounds);
        return new int[]{offsetViewBounds.left, offsetViewBounds.top};
    }

    /**
     * Writes the hint to standard error rather than through a Logger, so it shows even when no
     * logger is passed.
     */
    protected void showMapsError() {
        String message = "If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency";
        System.err.println(message);
    }
}
