/*
 * Captures an activity's screen into a bitmap by drawing its window's decor view, and measures the
 * system bars used to crop that bitmap. captureViewportScreenshot draws the decor view on the UI
 * thread, blocking on a latch when called from another thread. It can stack darkened dialog and
 * popup layers on top, then crops the status bar and app bar away. Last, it paints TextureView,
 * player-surface and map content into the cropped frame, because View.draw does not render those
 * surfaces. captureFrame does the same drawing but cuts out a caller-given region instead. Logging
 * is silent until setLogger supplies a Logger.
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
import android.util.DisplayMetrics;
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

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.common.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses must supply the interface methods not implemented here (such as
 * getApplicationBarHeight, getDialogView and getPopupView) and checkActivityForGoogleMaps.
 */
public abstract class BaseComponentsProvider implements IComponentsProvider {

    private static final String TAG = BaseComponentsProvider.class.getSimpleName();
    /**
     * May stay null; log and verbose check for that, so nothing is logged before setLogger is
     * called.
     */
    protected Logger mLogger;

    /**
     * Timeout in milliseconds (30 seconds) for the busy waits that wait on a player's SurfaceView
     * to load and on a PixelCopy result.
     */
    public static final int DEFAULT_MATCH_TIME = 30000;

    @Override
    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    private void disableCursors(final Activity activity) {
        // getChildAt(0) returns null when the content frame has no children, which becomes the
        // ObjectNotFoundException below.
        final ViewGroup contentView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (contentView == null) {
            throw new ObjectNotFoundException("The main layout is not presented on the screen");
        }

        // Off the main thread, this blocks until a runnable posted to the layout has run, or for
        // at most 10 seconds.
        waitWhileViewIsReady(contentView);

        List<Class<?>> typesList = new ArrayList<>();
        typesList.add(EditText.class);
        List<View> views = ViewsUtils.findAll(contentView, typesList);
        for (Object object : views) {
            if (object instanceof EditText) {
                // runOnUiThread runs the change at once when already on the UI thread; otherwise
                // it only posts it and does not wait for it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText) object).setCursorVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Posts a marker runnable to the view's queue and spins until it has run, so work queued ahead
     * of it on the UI thread is done first.
     */
    private void waitWhileViewIsReady(View view) {
        // On the main thread the posted runnable cannot run while this thread waits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        final AtomicBoolean isReady = new AtomicBoolean(false);
        view.post(new Runnable() {
            @Override
            public void run() {
                isReady.set(true);
            }
        });

        long startTime = System.currentTimeMillis();
        // Spins without sleeping. After 10000 ms it logs and returns anyway, so callers go on even
        // if the marker never ran.
        while (!isReady.get()) {
            long passedTime = System.currentTimeMillis() - startTime;
            if (passedTime > 10000L) {
                log("Decor View do not located on the screen yet");
                break;
            }
        }
    }

    @Override
    public View getDecorView(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // May block for up to 10 seconds when called off the main thread; every screenshot path
        // here goes through this.
        waitWhileViewIsReady(decorView);
        return decorView;
    }

    @Override
    public int getBottomNavigationBarHeight(Context context) {
        // Compares the app's usable size with the physical size. Example: real 1080x2340 and
        // usable 1080x2214 give 2340 - 2214 = 126 px.
        Point usableScreenSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
        if (usableScreenSize.x < realScreenSize.x) {
            // A navigation bar on the side is not at the bottom.
            return 0;
        }

        if (usableScreenSize.y < realScreenSize.y) {
            // The Point only carries the difference; the value returned is realScreenSize.y -
            // usableScreenSize.y.
            Point point = new Point(usableScreenSize.x, realScreenSize.y - usableScreenSize.y);
            return point.y;
        }

        return 0;
    }

    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize leaves out the area taken by system decorations, so it is at most the real size.
        display.getSize(size);
        return size;
    }

    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // API 17 and above report the full physical size directly; older versions go through
        // hidden getRawWidth and getRawHeight found by reflection.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            try {
                Method rawWidthMethod = Display.class.getMethod("getRawWidth");
                size.x = (int) rawWidthMethod.invoke(display);
                Method rawHeightMethod = Display.class.getMethod("getRawHeight");
                size.y = (int) rawHeightMethod.invoke(display);
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            } catch (NoSuchMethodException ignored) {
            }
        }

        return size;
    }

    protected Activity getActivityFromViewContext(View view) {
        Activity current = null;
        // On API 24 and above, unless the view is a popup window's decor view, the activity is
        // taken from the context of the android.R.id.content child. That branch returns
        // scanForActivity's result as it is, which can be null. Only the other branch reaches the
        // IllegalStateException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !view.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")) {
            View contentView = view.findViewById(android.R.id.content);
            return scanForActivity(contentView.getContext());
        } else {
            current = scanForActivity(view.getContext());
        }

        if (current == null) {
            throw new IllegalStateException("Could not get activity!");
        }

        return current;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. Returns
     * null for a null context or a chain that ends in a non-Activity context.
     */
    private Activity scanForActivity(Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    @Override
    public int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the height
        // at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // For an Activity, the height is kept only when decor height equals bottom bar height
            // plus display height. Example: 2340 - 126 - 2214 = 0 keeps it; any other difference
            // reports 0.
            if ((activity.getWindow().getDecorView().getHeight() - getBottomNavigationBarHeight(context) - getScreenHeight(activity) != 0)) {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = ComponentsUtils.getDisplayMetrics(activity);
        return metrics.heightPixels;
    }

    @Override
    public Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar, boolean withActionBar, boolean includeAllLayers, boolean hideCaret) {
        // Cursors are hidden before drawing so a blinking caret does not differ between captures.
        if (hideCaret) {
            disableCursors(activity);
        }

        final View decoderView = getDecorView(activity);

        // The bitmap matches the decor view's size, which includes the system bar areas; cropping
        // happens further down.
        Bitmap bitmap = Bitmap.createBitmap(decoderView.getWidth(), decoderView.getHeight(), Bitmap.Config.ARGB_8888);

        // On the main thread the view is drawn directly. From any other thread, drawing must
        // happen on the UI thread, so it is posted and this thread waits on the latch.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Canvas canvas = new Canvas(bitmap);
            decoderView.draw(canvas);
        } else {
            final Bitmap finalBitmap = bitmap;
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Canvas canvas = new Canvas(finalBitmap);
                        decoderView.draw(canvas);
                    } catch (Exception ignored) {
                    } finally {
                        // Counting down in finally releases the waiting thread even when draw
                        // throws. The exception is swallowed, and the bitmap keeps whatever was
                        // drawn.
                        countDownLatch.countDown();
                    }
                }
            });

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting is turned into an unchecked exception, so no
                // screenshot is returned.
                throw new RuntimeException("Error while getting screenshot ", e);
            }
        }
        // Add dialog and popup layers on top of current activity
        if (includeAllLayers) {
            View dialogView = getDialogView();
            if (dialogView != null) {
                int[] dialogLoc = new int[2];
                dialogView.getLocationOnScreen(dialogLoc);
                // Each layer darkens the whole screenshot first. With both a dialog and a popup,
                // the base is darkened twice and the dialog once.
                Bitmap dialogBackground = getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight());
                bitmap = overlay(bitmap, dialogBackground, 0, 0);
                // getDialogBitmap trims the padding, so the cut-out is placed at the view's screen
                // position shifted by its left and top padding.
                bitmap = overlay(bitmap, getDialogBitmap(dialogView), dialogLoc[0] + dialogView.getPaddingLeft(), dialogLoc[1] + dialogView.getPaddingTop());
            }

            View popupView = getPopupView();
            if (popupView != null) {
                int[] popupLoc = new int[2];
                popupView.getLocationOnScreen(popupLoc);
                Bitmap dialogBackground = getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight());
                bitmap = overlay(bitmap, dialogBackground, 0, 0);
                bitmap = overlay(bitmap, getDialogBitmap(popupView), popupLoc[0] + popupView.getPaddingLeft(), popupLoc[1] + popupView.getPaddingTop());
            }
        }

        int[] locations = new int[2];
        // locations[1] is the decor view's top on screen; it turns a screen-based crop offset into
        // a row of the bitmap.
        decoderView.getLocationOnScreen(locations);

        final Bitmap frame;
        // The height comes from the display metrics, which can be smaller than the decor view's
        // height.
        int height = getScreenHeight(activity);

        if (!withStatusBar) {
            int offsetTop = getStatusBarHeight(activity);
            if (!withActionBar)
                offsetTop = offsetTop + getApplicationBarHeight(activity);

            // Example: status bar 63, app bar 147, withActionBar false gives offsetTop 210. With
            // the decor at y 0, screen height 2214 and bitmap height 2340, 2004 <= 2340, so rows
            // 210 to 2213 are kept. Otherwise the whole bitmap is copied uncropped.
            if ((height - offsetTop + locations[1]) <= bitmap.getHeight())
                frame = Bitmap.createBitmap(bitmap, 0, offsetTop - locations[1], bitmap.getWidth(), height - offsetTop + locations[1]);
            else
                frame = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

        } else {
            // Keeps the top height rows. createBitmap throws IllegalArgumentException if height
            // exceeds the bitmap's height.
            frame = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height);
        }

        // These paint straight into frame, in this order, so later ones draw over earlier ones
        // where they overlap.
        checkActivityForGoogleMaps(activity, withStatusBar, withActionBar, frame);
        checkActivityForTextureView(activity, withStatusBar, withActionBar, frame);
        checkActivityExoPlayerView(activity, withStatusBar, withActionBar, frame);

        return frame;
    }

    /**
     * Converts a View to Bitmap
     *
     * @param view       The View to convert
     * @param hideCaret  Whether to hide the blinking cursor of edit fields
     * @return           The View as Bitmap
     */
    @Override
    public Bitmap getBitmapFromView(View view, boolean hideCaret) {
        // For a TextureView this bitmap and canvas are replaced by getBitmap's own bitmap. In the
        // other branches they receive the drawing.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            bitmap = textureView.getBitmap();
        } else if (view instanceof ViewGroup) {
            if (hideCaret) {
                for (View editText : ViewsUtils.findAll((ViewGroup) view, Collections.singletonList(EditText.class))) {
                    disableCursor(editText);
                }
            }

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // The fill gives transparent parts of the view a white result instead of transparent
            // pixels.
            canvas.drawPaint(paint); // White background

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // Only when the view's context is an Activity is drawing moved to the UI thread.
            // Called on the main thread, runOnUiThread runs the draw at once, so the latch is
            // already open and await returns without blocking. Any other context draws on the
            // calling thread.
            if (view.getContext() instanceof Activity) {
                Activity activity = (Activity) view.getContext();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.draw(canvas);
                        } finally {
                            // finally releases the waiting caller even when draw throws, though
                            // the exception still surfaces on the UI thread.
                            countDownLatch.countDown();
                        }
                    }
                });
            } else {
                view.draw(canvas);
                countDownLatch.countDown();
            }

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException("Error while getting screenshot ", e);
            }

            // Paints the group's TextureView content, which draw does not render, over the
            // captured bitmap.
            checkForInnerViews((ViewGroup) view, bitmap);
        } else {
            if (hideCaret) {
                disableCursor(view);
            }

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint); // White background
            // Unlike the ViewGroup branch, this draws on the calling thread.
            view.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Gets x,y, width and height. x and y represent the top left position of the view
     *
     * @param view        The view
     * @return            The x,y, width and height of the view
     */
    @Override
    public int[] getViewPositionAndSize(View view) {
        int res[] = new int[4];

        int location[] = new int[2];
        // x and y are screen coordinates, so they include the status bar area; width and height
        // come from the view's last layout.
        view.getLocationOnScreen(location);
        res[0] = location[0];      //x position
        res[1] = location[1];      //y position
        res[2] = view.getWidth();  //width
        res[3] = view.getHeight(); //height

        return res;
    }

    @Override
    public Bitmap captureFrame(Activity activity, Region region, boolean hideCaret) {
        if (hideCaret) {
            disableCursors(activity);
        }

        final View decoderView = getDecorView(activity);

        // Drawn the same way as in captureViewportScreenshot, but without dialog layers, bar
        // cropping or surface overlays.
        Bitmap bitmap = Bitmap.createBitmap(decoderView.getWidth(), decoderView.getHeight(), Bitmap.Config.ARGB_8888);

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Canvas canvas = new Canvas(bitmap);
            decoderView.draw(canvas);
        } else {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Canvas canvas = new Canvas(bitmap);
                        decoderView.draw(canvas);
                    } catch (Exception ignored) {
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

        Bitmap frame;
        int width = region.getWidth();
        // A region width of 0 means the full decor-view width. Height, left and top are used
        // exactly as given.
        if (width == 0) {
            width = decoderView.getWidth();
        }
        // The region is in decor-view pixels and must fit inside the bitmap, with a height above
        // 0; otherwise createBitmap throws IllegalArgumentException. Example: left 0, top 100,
        // width 0, height 500 on a 1080-wide decor gives a 1080x500 cut from row 100.
        frame = Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), width, region.getHeight());
        return frame;
    }

    /**
     * Receives the same flags as the other overlay steps, so map content can be shifted by the
     * same bar offsets into the already-cropped frame.
     */
    protected abstract void checkActivityForGoogleMaps(Activity activity, boolean withStatusBar, boolean withActionBar, final Bitmap frame);


    private void checkActivityExoPlayerView(final Activity activity, boolean withStatusBar, boolean withActionBar, final Bitmap originalScreenshot) {
        List<View> views = new ArrayList<>();
        try {
            View decoderView = getDecorView(activity);
            List<Class<?>> types = new ArrayList<>();
            // The player class is loaded by name, so this runs only when that library is on the
            // classpath. Otherwise views stays empty and the else branch logs again.
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
            types.add(clazz);
            views = ViewsUtils.findAll((ViewGroup) decoderView, types);
        } catch (ClassNotFoundException e) {
            log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }

        if (!views.isEmpty()) {
            for (View view : views) {
                try {
                    final Method getVideoSurfaceView = view.getClass().getMethod("getVideoSurfaceView");
                    // The player's video surface is fetched by reflection. Its content is not
                    // produced by View.draw and must be copied separately.
                    View viewer = (View)getVideoSurfaceView.invoke(view);

                    int[] location = new int[2];
                    viewer.getLocationOnScreen(location);

                    if (viewer instanceof SurfaceView) {
                        final SurfaceView surfaceView = (SurfaceView) viewer;
                        // One-element arrays let the anonymous callbacks set flags that this
                        // method reads.
                        final boolean[] isLoaded = {false};
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A surface that already exists gets no surfaceCreated callback.
                                if (surfaceView.getHolder().getSurface().isValid()) {
                                    isLoaded[0] = true;
                                    return;
                                }
                                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                                        @Override
                                        public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                            // Removing the callback right away keeps it from
                                            // firing again on later surface events.
                                            surfaceHolder.removeCallback(this);
                                            isLoaded[0] = true;
                                        }

                                        @Override
                                        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                                            surfaceHolder.removeCallback(this);
                                            // Blocks the callback's thread for 3000 ms before
                                            // reporting the surface as loaded.
                                            long startTime = System.currentTimeMillis();
                                            while (true) {
                                                long passedTime = System.currentTimeMillis() - startTime;
                                                if (passedTime > 3000) {
                                                    isLoaded[0] = true;
                                                    break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                        }
                                    }

                                );
                            }

                        });

                        // Spins for up to DEFAULT_MATCH_TIME. A timeout returns from the whole
                        // method, so any remaining player views are not painted.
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
                                    return;
                                }
                            }
                        }

                        final boolean[] isCaptured = {false};
                        final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        // PixelCopy needs API 24. SurfaceView content lives on its own surface and
                        // is not produced by View.draw, so it has to be read back this way.
                        // The result is delivered on a dedicated thread, so the wait below also
                        // works on the main thread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
                            handlerThread.start();
                            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    // copyResult is not inspected; any completion counts as
                                    // captured, and the handler thread is stopped.
                                    isCaptured[0] = true;
                                    handlerThread.quitSafely();
                                }
                            }, new Handler(handlerThread.getLooper()));

                            // A timeout here also returns from the whole method and leaves the
                            // frame as it was.
                            if (!isCaptured[0]) {
                                long startTime = System.currentTimeMillis();
                                while (true) {
                                    if (isCaptured[0]) {
                                        break;
                                    }

                                    long passedTime = System.currentTimeMillis() - startTime;
                                    if (passedTime > DEFAULT_MATCH_TIME) {
                                        verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                                        return;
                                    }
                                }
                            }

                            Canvas currentCanvas = new Canvas(originalScreenshot);

                            // The offsets mirror the crop in captureViewportScreenshot. Example:
                            // surface at screen y 400, status 63, app bar 147, both flags false
                            // gives 400 - 147 - 63 = 190.
                            int offsetY = location[1];

                            if (!withStatusBar && !withActionBar)
                                offsetY = offsetY - getApplicationBarHeight(activity);

                            if (!withStatusBar)
                                offsetY = offsetY - getStatusBarHeight(activity);

                            currentCanvas.drawBitmap(bitmap, location[0], offsetY, null);
                        } else {
                            verbose("Screenshots for SurfaceView is available from API 24 and above");
                            // Returning here skips every remaining player view, not just this one.
                            return;
                        }
                    } else if (viewer instanceof TextureView) {
                        TextureView textureView = (TextureView) viewer;
                        // A TextureView can be read directly with getBitmap, so no waiting is
                        // needed.
                        final Bitmap textureBitmap = textureView.getBitmap();
                        Canvas currentCanvas = new Canvas(originalScreenshot);

                        int offsetY = location[1];

                        if (!withStatusBar && !withActionBar)
                            offsetY = offsetY - getApplicationBarHeight(activity);

                        if (!withStatusBar)
                            offsetY = offsetY - getStatusBarHeight(activity);

                        currentCanvas.drawBitmap(textureBitmap, location[0], offsetY, null);
                    }
                } catch (NoSuchMethodException e) {
                    verbose("checkActivityExoPlayerView() - NoSuchMethodException");
                } catch (IllegalAccessException e) {
                    verbose("checkActivityExoPlayerView() - IllegalAccessException");
                } catch (InvocationTargetException e) {
                    verbose("checkActivityExoPlayerView() - InvocationTargetException");
                }
            }
        } else {
            log("com.google.android.exoplayer2.ui.PlayerView was not found");
        }
    }

    /**
     * Checks for TextureView on the screen take it screenshot and draw the view on Activity screenshot
     */
    private void checkActivityForTextureView(Activity activity, boolean withStatusBar, boolean withActionBar, final Bitmap frame) {
        View view = getDecorView(activity);
        List<Class<?>> types = new ArrayList<>();
        types.add(TextureView.class);
        // The views come from ViewsUtils.findAll under the decor view. Each is painted from its
        // own getBitmap, since View.draw leaves TextureView content out.
        List<View> views = ViewsUtils.findAll((ViewGroup) view, types);
        if (!views.isEmpty()) {
            log(views.size() + " TextureView(s) were found");
            for (View textureView : views) {
                if (textureView instanceof TextureView) {
                    int[] location = new int[2];
                    textureView.getLocationOnScreen(location);

                    TextureView texture = (TextureView) textureView;
                    Bitmap bitmap = texture.getBitmap();
                    Canvas currentCanvas = new Canvas(frame);

                    // Screen y is moved into frame coordinates with the same bar subtraction as
                    // the player overlay.
                    int offsetY = location[1];

                    if (!withStatusBar && !withActionBar)
                        offsetY = offsetY - getApplicationBarHeight(activity);

                    if (!withStatusBar)
                        offsetY = offsetY - getStatusBarHeight(activity);

                    currentCanvas.drawBitmap(bitmap, location[0], offsetY, null);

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
        // The top of the visible display frame is taken as the status bar height; any nonzero top
        // counts as visible.
        int statusBarHeight = rectangle.top;
        return statusBarHeight != 0;
    }

    /*
        Disable cursor in edit field(blinking cursor) for screenshot
     */
    private void disableCursor(View view) {
        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            ((Activity) editText.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editText.setCursorVisible(false);
                }
            });
        }
    }

    private Bitmap overlay(Bitmap rootBmp, Bitmap overlayBmp, int left, int top) {
        // A new bitmap is returned and neither input is modified. Overlay pixels outside the
        // root's bounds are clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(rootBmp.getWidth(), rootBmp.getHeight(), rootBmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(rootBmp, new Matrix(), null);
        canvas.drawBitmap(overlayBmp, left, top, null);
        return bmOverlay;
    }

    // Get dialog or popup bitmap without its padding when includeAllLayers == true
    private Bitmap getDialogBitmap(View view) {
        Bitmap bitmap = getBitmapFromView(view, true);
        // Example: an 800x600 view with 24 px padding on every side yields a 752x552 cut starting
        // at (24, 24).
        bitmap = Bitmap.createBitmap(bitmap, view.getPaddingLeft(), view.getPaddingTop(), view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight()), view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom()));
        return bitmap;
    }

    // Create darkened background in case when includeAllLayers == true and we have a dialog or popup
    private Bitmap getDarkenedBackground(int width, int height) {
        // A full-size translucent layer; overlay blends it over the screenshot through its alpha.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint); // Semi-transparent black background
        return bmp;
    }

    private void checkForInnerViews(ViewGroup view, Bitmap originalBitmap) {
        checkForTextureView(view, originalBitmap);
    }

    /**
     * ViewsUtils.findView returns a single view, so at most one TextureView is painted into the
     * group's bitmap.
     */
    private void checkForTextureView(ViewGroup view, Bitmap originalBitmap) {
        List<Class<?>> types = new ArrayList<>();
        types.add(TextureView.class);
        View textureView = ViewsUtils.findView(view, types);
        if (textureView != null && textureView instanceof TextureView) {
            TextureView texture = (TextureView) textureView;
            Bitmap bitmap = texture.getBitmap();
            Canvas currentCanvas = new Canvas(originalBitmap);
            // The location is in the group's own coordinates, matching the bitmap that
            // getBitmapFromView drew for that group.
            int[] location = getLocation(view, texture);
            currentCanvas.drawBitmap(bitmap, location[0], location[1], null);
        }
    }

    // This is for TextureView check
    private int[] getLocation(ViewGroup viewGroup, View view) {
        Rect offsetViewBounds = new Rect();

        view.getDrawingRect(offsetViewBounds);

        viewGroup.offsetDescendantRectToMyCoords(view, offsetViewBounds);

        return new int[]{
                offsetViewBounds.left,
                offsetViewBounds.top
        };
    }

    protected void log(String message) {
        if (mLogger != null) {
            mLogger.log(message);
        }
    }

    protected void verbose(String message) {
        if (mLogger != null) {
            mLogger.verbose(message);
        }
    }

    protected void showMapsError() {
        // Writes to standard error whether or not a logger is set.
        System.err.println(
                "If you want to see Google Maps in your screenshots" +
                        " please add 'com.google.android.gms:play-services-maps:+' as dependency"
        );
    }
}
