/*
 * Captures Android activity screens as bitmaps and reports screen, bar and view sizes, with
 * permission checks, Google Maps handling, the current activity, dialog and popup lookup,
 * scrolling and full scrollable height coming from getCurrentActivity, getDialogView,
 * getPopupView, scroll, scrollToTop, getFullScrollableHeight and the abstract hooks. A viewport
 * capture starts in getViewPortScreenshot, which draws the decor view or uses PixelCopy and can
 * layer a dialog and popup over a darkened copy. captureViewportScreenshot then crops the status
 * and action bars, and checkForExtraElements pastes TextureView, ExoPlayer and map content into
 * the cropped bitmap in place. getBitmapFromView either captures one view or scrolls it and stacks
 * cropped viewport frames into one tall bitmap. View work is sent to the UI thread through
 * runOnUiThread and waited on with latches or polled flags, so most entry points expect to be
 * called from a test thread.
 */
package com.applitools.eyes.android.components;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.logger.StdoutLogHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Collects information about the current Activity. */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public abstract class BaseComponentsProvider implements IComponentsProvider {

  private static final String TAG = BaseComponentsProvider.class.getSimpleName();

  /**
   * Limit in milliseconds for the busy-wait loops that poll the ListView and GridView height
   * tasks; on timeout the partial height found so far is returned.
   */
  protected static final int SCROLLABLE_HEIGHT_CALCULATING_TIMEOUT = 60000;

  /**
   * Limit in milliseconds for polling ExoPlayer surface readiness and the SurfaceView PixelCopy
   * callback in checkActivityExoPlayerView.
   */
  public static final int DEFAULT_MATCH_TIME = 30000;

  /**
   * While this is null, getConfiguration builds a new default Configuration on every call.
   */
  private IConfigurationProvider mConfigurationProvider = null;

  protected Logger mLogger;

  /** @param logger A Logger instance. */
  public BaseComponentsProvider(Logger logger) {
    // This runs before mLogger is assigned, so any log or verbose call made from a subclass
    // override is dropped by their null checks.
    permissionVerification();

    this.mLogger = (logger == null) ? new Logger() : logger;
    // The stdout handler is set on every logger, including one the caller passes in.
    this.mLogger.setLogHandler(new StdoutLogHandler(true));
  }

  /** @param logger The Logger to be used for logging. */
  @Override
  public void setLogger(Logger logger) {
    // A null logger is accepted; log and verbose then skip their output.
    this.mLogger = logger;
  }

  /** @return The Logger currently in use */
  @Override
  public Logger getLogger() {
    return mLogger;
  }

  /**
   * Posts a marker to the view's queue and spins up to 10 s until it runs. On timeout it only logs
   * and returns. On the main thread the marker cannot run while this spins, so it returns at
   * once.
   */
  private void waitWhileViewIsReady(final View view) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return;
    }
    final AtomicBoolean isReady = new AtomicBoolean(false);
    view.post(
        new Runnable() {
          @Override
          public void run() {
            isReady.set(true);
          }
        });
    long startTime = System.currentTimeMillis();
    // The flag is atomic because the marker sets it on the main thread while this thread reads it
    // in a loop that never sleeps.
    while (!isReady.get()) {
      long passedTime = System.currentTimeMillis() - startTime;
      if (passedTime > 10000) {
        log("Decor View do not located on the screen yet");
        break;
      }
    }
  }

  /**
   * @param activity The activity we want to get its decor view.
   * @return the decor view, which is the root view of the activity.
   */
  @Override
  public View getDecorView(Activity activity) {
    View decorView = activity.getWindow().getDecorView();
    waitWhileViewIsReady(decorView);
    return decorView;
  }

  /**
   * @param context The current app context.
   * @return The height (px) of the bottom navigation bar or zero if no bar is presented
   */
  @Override
  public int getBottomNavigationBarHeight(Context context) {
    Point appUsableSize = getAppUsableScreenSize(context);
    Point realScreenSize = getRealScreenSize(context);

    // navigation bar on the side, so none at the bottom
    if (appUsableSize.x < realScreenSize.x) {
      return 0;
    }

    // navigation bar at the bottom
    if (appUsableSize.y < realScreenSize.y) {
      // Only the height difference is used. Example: usable 1080x2220 and real 1080x2340 give the
      // same width, so the bar is 2340 - 2220 = 120 px.
      return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y;
    }
    // navigation bar is not present
    return new Point().y;
  }

  /**
   * @param context The current app context.
   * @return Usable size (px) using display#getSize
   */
  private Point getAppUsableScreenSize(Context context) {
    WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // The assert only runs when assertions are enabled; otherwise a null service fails at the next
    // line with a NullPointerException.
    assert windowManager != null;
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size;
  }

  /**
   * @param context The current app context.
   * @return Real size (px) of the screen - bounds with decorations
   */
  @SuppressWarnings("JavaReflectionMemberAccess")
  private Point getRealScreenSize(Context context) {
    WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    assert windowManager != null;
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();

    // Below API 17 the raw size comes from getRawWidth and getRawHeight through reflection. If any
    // reflection step fails, the size stays 0x0, and getBottomNavigationBarHeight then returns 0
    // because neither usable dimension is below 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealSize(size);
    } else {
      try {
        Method mGetRawW = Display.class.getMethod("getRawWidth");
        Method mGetRawH = Display.class.getMethod("getRawHeight");
        size.x = (Integer) mGetRawW.invoke(display);
        size.y = (Integer) mGetRawH.invoke(display);
      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      }
    }
    return size;
  }

  /**
   * @param view The view that can get the context
   * @return The Activity which shown the decor view.
   */
  protected Activity getActivityFromViewContext(View view) {
    Activity activity;
    // On API 24 and above the activity is read from the content view's context, except for popup
    // decor views. Only the other branch turns a missing activity into an IllegalStateException,
    // so this branch can return null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            !view.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")) {
      activity = scanForActivity(view.findViewById(android.R.id.content).getContext());
    } else {
      activity = scanForActivity(view.getContext());

      if (activity == null) {
        throw new IllegalStateException("Could not get activity!");
      }
    }
    return activity;
  }


  /**
   * Returns the Activity of the given context or null.
   *
   * @param cont The current app context.
   * @return Activity instance or null
   */
  @Override
  public Activity scanForActivity(Context cont) {

    // Unwraps ContextWrapper layers through getBaseContext until an Activity is found. A chain
    // ending in any other non-wrapper context gives null.
    if (cont == null) {
      return null;
    }

    if (cont instanceof Activity) {
      return (Activity) cont;
    }

    if (cont instanceof ContextWrapper) {
      return scanForActivity(((ContextWrapper) cont).getBaseContext());
    }

    return null;
  }

  /**
   * @param context The current app context.
   * @return The height (px) of the status bar or zero if the height is not defined or a bar is not
   *     presented.
   */
  @Override
  public int getStatusBarHeight(Context context) {
    // A non-negative value from the subclass hook wins; the base hook always returns -1, which
    // means unknown.
    int result = this.getStatusBarHeightFromNotificationPanel();

    if (result != -1) {
      return result;
    }

    Rect rectangle = new Rect();
    // The context must be an Activity; the cast happens here, before any type check.
    Window window = ((Activity) context).getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
    int statusBarHeight = rectangle.top;

    if (context instanceof Activity) {
      // The visible-frame top is kept only when decor height equals navigation bar plus
      // display-metrics height. Example: decor 2340, bar 120, metrics 2220 gives 0, so a top of 63
      // is returned; any mismatch returns 0.
      if (((Activity) context).getWindow().getDecorView().getHeight()
          - getBottomNavigationBarHeight(context)
          - getScreenHeight((Activity) context)
          != 0) {
        statusBarHeight = 0;
      }
    }

    return statusBarHeight;
  }

  @Override
  public int getScreenHeight(Activity mActivity) {
    DisplayMetrics displayMetrics = ComponentsUtils.getDisplayMetrics(mActivity);
    return displayMetrics.heightPixels;
  }

  /**
   * @param activity The current activity.
   * @param includeStatusBar Whether the status bar should appear in the current screenshot.
   * @param includeActionBar Whether the application bar should appear in the current screenshot.
   * @param includeAllLayers Should include all layers to screenshot
   * @param hideCaret cursor in input field
   * @return An image of the viewport of the currently tested window without any decorations.
   */
  @Override
  public Bitmap captureViewportScreenshot(Activity activity, boolean includeStatusBar,
      boolean includeActionBar, Boolean includeAllLayers, boolean hideCaret) {
    // A null includeAllLayers is treated as false, so no dialog or popup layers are added.
    Bitmap originalScreenshot = getViewPortScreenshot(activity, hideCaret, includeAllLayers);
    int screenHeight = getScreenHeight(activity);
    Bitmap screenshot;
    if (includeStatusBar) {
      // Keeps the top screenHeight rows. createBitmap throws IllegalArgumentException if the decor
      // bitmap is shorter than that.
      screenshot = Bitmap.createBitmap(originalScreenshot, 0, 0, originalScreenshot.getWidth(),
          screenHeight);
    } else {
      int statusBarHeight = getStatusBarHeight(activity);
      if (!includeActionBar) {
        // The action bar is only cut off together with the status bar; with the status bar
        // included, includeActionBar has no effect on the crop.
        statusBarHeight = statusBarHeight + getApplicationBarHeight(activity);
      }
      int visibleHeight = screenHeight - statusBarHeight;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        View statusBar = activity.findViewById(android.R.id.navigationBarBackground);
        if (statusBar != null) {
          // When the navigation bar background view exists, the height is rebuilt from the real
          // screen size. Example: real height 2340, top offset 63 and bar view 120 give 2157
          // visible rows.
          visibleHeight = getRealScreenSize(activity).y - statusBarHeight - statusBar.getHeight();
        }
      }
      // The crop starts at the top offset, so offset plus visibleHeight must also fit in the
      // bitmap. When visibleHeight alone is too tall, an uncropped copy is used instead.
      if (visibleHeight <= originalScreenshot.getHeight()) {
        screenshot = Bitmap.createBitmap(originalScreenshot, 0, statusBarHeight, originalScreenshot.getWidth(), visibleHeight);
      } else {
        screenshot = Bitmap.createBitmap(originalScreenshot, 0, 0, originalScreenshot.getWidth(), originalScreenshot.getHeight());
      }
    }
    // The extra content is drawn into the cropped bitmap in place, using the same bar flags to
    // shift positions.
    checkForExtraElements(activity, includeStatusBar, includeActionBar, screenshot);
    return screenshot;
  }

  protected void checkForExtraElements(Activity activity, boolean includeStatusBar, boolean includeActionBar, Bitmap originalScreenshot) {
    // This checks the PIXEL_COPY_SCREENSHOT feature, while getViewPortScreenshot checks
    // ScreenshotMode.PIXEL_COPY. The overlay pass is skipped only on API 26+ with the feature set.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getConfiguration().getFeatures().contains(Feature.PIXEL_COPY_SCREENSHOT)) {
      checkActivityForGoogleMaps(activity, includeStatusBar, includeActionBar, originalScreenshot);
      checkActivityForTextureView(activity, includeStatusBar, includeActionBar, originalScreenshot);
      checkActivityExoPlayerView(activity, includeStatusBar, includeActionBar, originalScreenshot);
    }
  }

  @Override
  public Bitmap getBitmapFromViewInternal(View view, boolean hideCaret) {
    verbose("View is instance of " + view.getClass().getName());
    verbose("View height: " + view.getHeight() + " | width: " + view.getWidth() + " | visibility: " + view.getVisibility());
    // Empty or GONE views give a 1x1 transparent bitmap instead of failing in createBitmap; an
    // INVISIBLE view with a size is still drawn.
    if (view.getHeight() <= 0 || view.getWidth() <= 0 ||
        view.getVisibility() == View.GONE) {
      Bitmap zeroSizedImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      Canvas zeroSizedCanvas = new Canvas(zeroSizedImage);
      zeroSizedCanvas.drawColor(Color.TRANSPARENT);
      return zeroSizedImage;
    }
    // This is held in an array so the UI-thread task can swap in the TextureView's own bitmap.
    final Bitmap[] bitmap = {Bitmap.createBitmap(view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888)};

    final Canvas canvas = new Canvas(bitmap[0]);
    Paint paint = new Paint();
    if (view instanceof TextureView) {
      final TextureView textureView = (TextureView) view;
      // Busy-waits on the calling thread for up to 10 s until the texture is available.
      long startTime = System.currentTimeMillis();
      long passedTime;
      do {
        passedTime = System.currentTimeMillis() - startTime;
      } while (passedTime <= 10000 && !textureView.isAvailable());
      if (textureView.isAvailable()) {
        verbose("TextureView is available for rendering.");
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. The latch waits with no timeout until getBitmap has finished or thrown.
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
        // An unavailable texture gives a black frame of the view's size.
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        verbose("TextureView is not available for rendering.");
      }
    } else if (view instanceof ViewGroup) {
      // Groups are drawn on the UI thread over a white fill. checkForInnerViews then draws each
      // nested TextureView's own bitmap at its position inside the group.
      if (hideCaret) {
        disableCursors(view);
      }
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawPaint(paint);
      CountDownLatch countDownLatch = new CountDownLatch(1);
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
      checkForInnerViews((ViewGroup) view, bitmap[0]);
    } else {
      if (hideCaret) {
        disableCursor(view);
      }
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawPaint(paint);
      // Unlike the group branch, a single view is drawn on the calling thread.
      view.draw(canvas);
    }
    return bitmap[0];
  }

  @Override
  public Bitmap getBitmapFromView(View targetView, boolean hideCaret,
      boolean stitchContent, int stitchOverlap) {

    if (!stitchContent) {
      return getBitmapFromViewInternal(targetView, hideCaret);
    }

    int fullScrollableHeight = 0;

    try {
      // If height calculation is interrupted, the height stays 0 and the method falls back to a
      // single capture.
      fullScrollableHeight = getFullScrollableHeight(scanForActivity(targetView.getContext()), targetView);
    } catch (InterruptedException e) {
      // return targetView screenshot
    }

    if (fullScrollableHeight == 0) {
      return getBitmapFromViewInternal(targetView, hideCaret);
    } else if (fullScrollableHeight <= targetView.getHeight()) {
      fullScrollableHeight = targetView.getHeight();
    }
    Bitmap fullView = null;
    // Each frame after the first advances by oneScrollStep, the view height minus the overlap, so
    // stitchOverlap must be smaller than the view height. Example: height 1000, overlap 50 gives a
    // step of 950; with a full height of 3000, maxScrollSteps is 3, so four frames are captured.
    // The last step is the first whose frame reaches the bottom, so 2850 stops at step 2.
    int oneScrollStep = targetView.getHeight() - stitchOverlap;
    int maxScrollSteps = (fullScrollableHeight - stitchOverlap - 1) / oneScrollStep;
    List<Bitmap> imagesList = new ArrayList<>();

    int[] locationOnScreen = new int[2];
    // Window coordinates match the decor-view bitmap that captureFrame crops, so the view's frame
    // can be cut from it directly.
    targetView.getLocationInWindow(locationOnScreen);
    final Activity activity = scanForActivity(targetView.getContext());
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Scrollbars are turned off so they do not show in the frames. The task is posted without
        // waiting and nothing here turns them back on.
        targetView.setVerticalScrollBarEnabled(false);
        targetView.setHorizontalScrollBarEnabled(false);
      }
    });
    for (int step = 0; step <= maxScrollSteps; step++) {
      // The first frame covers the whole view height (oneScrollStep + stitchOverlap). Later frames
      // start stitchOverlap rows lower, dropping the rows that repeat the previous frame's bottom,
      // and are oneScrollStep tall.
      Region region = new Region(targetView.getWidth(),
          oneScrollStep + (step == 0 ? stitchOverlap : 0),
          locationOnScreen[1] + (step != 0 ? stitchOverlap : 0),
          locationOnScreen[0]);

      Bitmap scrollableViewBitmap = captureFrame(activity, region, hideCaret);

      if (step == maxScrollSteps) {
        // Keeps only the bottom rows not yet captured. Example: height 1000, overlap 50, full
        // 3000, step 3 gives 3000 - 2850 - 50 = 100 rows, so 1000 + 950 + 950 + 100 = 3000. The
        // maxScrollSteps formula keeps this between 1 and the frame height.
        int remainingHeight = fullScrollableHeight - (oneScrollStep * step) - (step != 0 ? stitchOverlap : 0);
        if (remainingHeight > 0) {
          scrollableViewBitmap = Bitmap.createBitmap(scrollableViewBitmap,
              0,
              scrollableViewBitmap.getHeight() - remainingHeight,
              scrollableViewBitmap.getWidth(),
              remainingHeight);
        }
      }
      imagesList.add(scrollableViewBitmap);
      // The view is scrolled after every frame, including the last one; scrollToTop resets it
      // after stitching.
      scroll(activity, targetView, oneScrollStep, step);
    }
    // A full height equal to the view height leaves only the first frame, which is returned as
    // is. combineImages recycles its inputs, so no entry in imagesList can be used after it is
    // merged.
    Bitmap currentImage = imagesList.get(0);
    for (int i = 1; i < imagesList.size(); i++) {
      Bitmap image2 = imagesList.get(i);
      if (fullView == null) {
        fullView = combineImages(currentImage, image2);
      } else {
        fullView = combineImages(fullView, image2);
      }
    }
    scrollToTop(activity, targetView);
    return fullView != null ? fullView : currentImage;
  }

  /**
   * Stacks s below c in a new bitmap as wide as c. Both inputs are recycled, so neither may be
   * used afterwards, and a wider s is clipped.
   */
  private Bitmap combineImages(Bitmap c, Bitmap s) {
    Bitmap cs = null;

    int width, height;
    width = c.getWidth();
    height = c.getHeight() + s.getHeight();
    cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Canvas comboImage = new Canvas(cs);
    comboImage.drawBitmap(c, 0f, 0f, null);
    comboImage.drawBitmap(s, 0f, c.getHeight(), null);

    // this is an extra measure to manually clean the bitmaps from memory
    c.recycle();
    s.recycle();

    return cs;
  }

  @Override
  public int[] getViewPositionAndSize(View target) {
    // The result is {screen x, screen y, width, height}.
    int[] res = new int[4];
    int[] location = new int[2];
    target.getLocationOnScreen(location);
    res[0] = location[0];
    res[1] = location[1];
    res[2] = target.getWidth();
    res[3] = target.getHeight();
    return res;
  }

  @Override
  public Bitmap captureFrame(Activity activity, Region region, boolean hideCaret) {

    // Each frame is a full viewport capture without dialog layers, cropped to the region. A zero
    // region width means the full decor width, and a region outside the bitmap makes createBitmap
    // throw.
    View decoderView = getDecorView(activity);
    Bitmap bitmap = getViewPortScreenshot(activity, hideCaret, null);
    int width = region.getWidth();
    if (width == 0) {
      width = decoderView.getWidth();
    }
    return Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), width,
        region.getHeight());
  }

  /**
   * Called with the same arguments as the other overlay checks; implementations draw map content
   * into originalScreenshot in place.
   */
  protected abstract void checkActivityForGoogleMaps(Activity activity, boolean includeStatusBar,
      boolean includeActionBar, Bitmap originalScreenshot);

  private void checkActivityExoPlayerView(Activity activity, boolean includeStatusBar,
      boolean includeActionBar, Bitmap originalScreenshot) {
    List<View> views = new ArrayList<>();
    // The player class is looked up by name, so apps without it log once and skip the rest of this
    // method.
    try {
      View decoderView = getDecorView(activity);
      List<Class> types = new ArrayList<>();
      Class<?> exoPlayerView = Class.forName("com.google.android.exoplayer2.ui.PlayerView");
      types.add(exoPlayerView);
      views = ViewsUtils.findAll((ViewGroup) decoderView, types);
    } catch (ClassNotFoundException ignored) {
      log("com.google.android.exoplayer2.ui.PlayerView was not found");
    }
    if (!views.isEmpty()) {
      for (View view : views) {
        try {
          // The video surface is fetched by reflection. Only SurfaceView and TextureView results
          // are handled; any other view type is passed over.
          Method getVideoSurfaceView = view.getClass().getMethod("getVideoSurfaceView");
          View exoPlayerViewView = (View) getVideoSurfaceView.invoke(view);
          int[] location = new int[2];
          exoPlayerViewView.getLocationOnScreen(location);
          if (exoPlayerViewView instanceof SurfaceView) {
            final SurfaceView surfaceView = (SurfaceView) exoPlayerViewView;
            // The flags live in one-element arrays so the anonymous callbacks can set them for the
            // polling loops.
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
                  public void surfaceCreated(SurfaceHolder holder) {
                    holder.removeCallback(this);
                    isLoaded[0] = true;
                  }

                  @Override
                  public void surfaceChanged(SurfaceHolder holder, int format, int width,
                      int height) {
                    holder.removeCallback(this);
                    // The first size change blocks the callback's thread for 3000 ms before the
                    // surface counts as loaded.
                    long startTime = System.currentTimeMillis();
                    long passedTime;
                    do {
                      passedTime = System.currentTimeMillis() - startTime;
                    } while (passedTime <= 3000);
                    isLoaded[0] = true;
                  }

                  @Override
                  public void surfaceDestroyed(SurfaceHolder holder) {

                  }
                });
              }
            });
            // Polls for up to DEFAULT_MATCH_TIME. On timeout this player is skipped and the next
            // one is handled.
            if (!isLoaded[0]) {
              boolean loaded = false;
              long startTime = System.currentTimeMillis();
              long passedTime = 0;
              while (passedTime <= DEFAULT_MATCH_TIME) {
                if (isLoaded[0]) {
                  verbose("Screenshot was grabbed from SurfaceView");
                  loaded = true;
                  break;
                }
                passedTime = System.currentTimeMillis() - startTime;
              }
              if (!loaded) {
                verbose("Failed to grab screenshot from SurfaceView");
                continue;
              }
            }
            // The copy target has the surface's own size and is drawn at its screen position
            // below.
            boolean[] isCaptured = {false};
            Bitmap bitmap = Bitmap
                .createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // PixelCopy from a SurfaceView needs API 24. The listener runs on a dedicated thread,
            // so the wait below also works on the main thread, and copyResult is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              final HandlerThread handlerThread = new HandlerThread("PixelCopier");
              handlerThread.start();
              PixelCopy.request(surfaceView, bitmap,
                  new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                      isCaptured[0] = true;
                      handlerThread.quitSafely();
                    }
                  }, new Handler(handlerThread.getLooper()));
              // A copy that never finishes returns from the whole method, so later players are not
              // drawn; the readiness timeout above only skips this player.
              if (!isCaptured[0]) {
                boolean captured = false;
                long startTime = System.currentTimeMillis();
                long passedTime = 0;
                while (passedTime <= DEFAULT_MATCH_TIME) {
                  if (isCaptured[0]) {
                    captured = true;
                    break;
                  }
                  passedTime = System.currentTimeMillis() - startTime;
                }
                if (!captured) {
                  verbose("Failed to grab screenshot from SurfaceView via PixelCopy");
                  return;
                }
              }
              Canvas originalCanvas = new Canvas(originalScreenshot);
              // Screen y is moved up by each bar cropped off in captureViewportScreenshot.
              // Example: y 400, status bar 63 and app bar 147 with both excluded give 190.
              int dy = location[1];
              if (!includeStatusBar) {
                dy = dy - getStatusBarHeight(activity);
              }
              if (!includeStatusBar && !includeActionBar) {
                dy = dy - getApplicationBarHeight(activity);
              }
              originalCanvas.drawBitmap(bitmap, location[0], dy, null);
            } else {
              // Below API 24 the method returns here, leaving any later players undrawn.
              verbose("Screenshots for SurfaceView is available from API 24 and above");
              return;
            }
          } else if (exoPlayerViewView instanceof TextureView) {
            // The video TextureView is captured and drawn at its screen position.
            Bitmap bitmap = getBitmapFromViewInternal(exoPlayerViewView, true);
            Canvas originalCanvas = new Canvas(originalScreenshot);
            int dy = location[1];
            if (!includeStatusBar) {
              dy = dy - getStatusBarHeight(activity);
            }
            if (!includeStatusBar && !includeActionBar) {
              dy = dy - getApplicationBarHeight(activity);
            }
            originalCanvas.drawBitmap(bitmap, location[0], dy, null);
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

  private void checkActivityForTextureView(Activity activity, boolean includeStatusBar,
      boolean includeActionBar, Bitmap originalScreenshot) {
    // Every TextureView in the decor tree is captured again with its caret hidden and drawn at its
    // screen position, shifted like the player surfaces.
    View decoderView = getDecorView(activity);
    List<Class> types = new ArrayList<>();
    types.add(TextureView.class);
    List<View> views = ViewsUtils.findAll((ViewGroup) decoderView, types);
    if (!views.isEmpty()) {
      log(views.size() + " TextureView(s) were found");
      for (View view : views) {
        if (view instanceof TextureView) {
          Bitmap bitmap = getBitmapFromViewInternal(view, true);
          int[] location = new int[2];
          view.getLocationOnScreen(location);
          Canvas originalCanvas = new Canvas(originalScreenshot);
          int dy = location[1];
          if (!includeStatusBar) {
            dy = dy - getStatusBarHeight(activity);
          }
          if (!includeStatusBar && !includeActionBar) {
            dy = dy - getApplicationBarHeight(activity);
          }
          originalCanvas.drawBitmap(bitmap, location[0], dy, null);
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
   * Each hide is posted to the UI thread without waiting, and nothing here makes the cursors
   * visible again.
   */
  protected void disableCursors(View view) {
    if (view instanceof ViewGroup) {
      List<Class> types = new ArrayList<>();
      types.add(EditText.class);
      List<View> views = ViewsUtils.findAll((ViewGroup) view, types);
      for (View editText : views) {
        disableCursor(editText);
      }
    } else {
      disableCursor(view);
    }
  }

  private void disableCursor(View view) {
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
   * Returns a new bitmap with bmp1's size and config, with bmp2 drawn at (left, top); neither
   * input is recycled.
   */
  private Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int left, int top) {
    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(bmp1, new Matrix(), null);
    canvas.drawBitmap(bmp2, left, top, null);
    return bmOverlay;
  }

  /**
   * The view must be a ViewGroup. WebViews are pasted into its capture, then padding is cut away.
   * Example: 800x600 with 16 px padding on every side gives a 768x568 crop from (16, 16).
   */
  private Bitmap getDialogBitmap(View view) {
    Bitmap bitmap = getBitmapFromViewInternal(view, true);
    checkForWebView((ViewGroup) view, bitmap);
    int left = view.getPaddingLeft();
    int top = view.getPaddingTop();
    int width = view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight());
    int height = view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom());
    return Bitmap.createBitmap(bitmap, left, top, width, height);
  }

  /**
   * Fills a full-size layer with translucent black (alpha 0x82) to dim the screen behind a dialog
   * or popup.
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

  private void checkForInnerViews(ViewGroup activityView, Bitmap originalBitmap) {
    checkForTextureView(activityView, originalBitmap);
  }

  /**
   * Unlike the activity-level check, positions here are relative to the given group, because the
   * result is drawn into that group's own bitmap.
   */
  private void checkForTextureView(ViewGroup activityView, Bitmap originalBitmap) {
    List<Class> types = new ArrayList<>();
    types.add(TextureView.class);
    List<View> views = ViewsUtils.findAll(activityView, types);
    if (!views.isEmpty()) {
      log(views.size() + " TextureView(s) were found");
      for (View view : views) {
        if (view instanceof TextureView) {
          Bitmap bitmap = getBitmapFromViewInternal(view, true);
          Canvas originalCanvas = new Canvas(originalBitmap);
          int[] location = getLocation(activityView, view);
          originalCanvas.drawBitmap(bitmap, location[0], location[1], null);
        }
      }
    } else {
      log("TextureView(s) were not found");
    }
  }

  /**
   * Each WebView's picture is recorded on the UI thread, with an unbounded wait. It is drawn into
   * an RGB_565 bitmap, which has no alpha, and then pasted at the WebView's place in the group.
   */
  private void checkForWebView(ViewGroup activityView, Bitmap originalBitmap) {
    List<Class> types = new ArrayList<>();
    types.add(WebView.class);
    List<View> views = ViewsUtils.findAll(activityView, types);
    if (!views.isEmpty()) {
      log(views.size() + " WebView(s) were found");
      for (final View view : views) {

        final Picture[] picture = {null};
        CountDownLatch countDownLatch = new CountDownLatch(1);
        getCurrentActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              picture[0] = ((WebView) view).capturePicture();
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
        if (picture[0] != null) {
          Bitmap bitmap = Bitmap
              .createBitmap(picture[0].getWidth(), picture[0].getHeight(),
                  Bitmap.Config.RGB_565);
          Canvas c = new Canvas(bitmap);
          picture[0].draw(c);
          Canvas originalCanvas = new Canvas(originalBitmap);
          int[] location = getLocation(activityView, view);
          originalCanvas.drawBitmap(bitmap, location[0], location[1], null);
        }
      }
    } else {
      log("WebView(s) were not found");
    }
  }

  /**
   * The drawing rect starts at the view's scroll offset. offsetDescendantRectToMyCoords maps it
   * into the parent's coordinates, giving the top-left corner used for drawing.
   */
  private int[] getLocation(ViewGroup parent, View targetView) {
    Rect offsetViewBounds = new Rect();
    targetView.getDrawingRect(offsetViewBounds);
    parent.offsetDescendantRectToMyCoords(targetView, offsetViewBounds);
    return new int[]{offsetViewBounds.left, offsetViewBounds.top};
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

  /**
   * On the UI thread, each item is reached through getListViewChild, which may scroll the list.
   * Heights are summed with a 50 ms sleep per item, the list is scrolled back up, and dividers are
   * added. Example: 10 rows of 100 px with 2 px dividers give 1000 + (20 - 1) = 1019.
   */
  protected int getListViewFullScrollableHeight(Activity activity, final ListView listView) {
    final int[] allItemsHeight = new int[] {0};
    final boolean[] calculated = new boolean[] {false};
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (listView.getAdapter() == null) {
          // Without an adapter the list's own height is used.
          allItemsHeight[0] = listView.getHeight();
        } else {
          int itemsCount = listView.getAdapter().getCount();
          for (int itemPos = 0; itemPos < itemsCount; itemPos++) {
            View childView = getListViewChild(listView,itemPos);
            try {
              Thread.sleep(50);
            } catch (InterruptedException ignored) {}
            if (childView != null) {
              allItemsHeight[0] += childView.getHeight();
            }
          }
          for (int itemPos = 0; itemPos < itemsCount; itemPos++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              // Each pass scrolls up by the whole summed height and runs once per item, so the
              // list ends at its top.
              listView.scrollListBy(-1 * allItemsHeight[0]);
            }
          }
          allItemsHeight[0] += ((listView.getDividerHeight() * itemsCount) - 1);
        }
        calculated[0] = true;
      }
    });
    // When called on the UI thread, the task has already run by this point; otherwise this
    // busy-wait polls for up to 60 s.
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

  /**
   * Scrolls down a page at a time until the row for itemPos is laid out. There is no iteration
   * limit, and callers visit items in increasing order. Below API 19 nothing scrolls the list,
   * so a row that is not laid out gives null.
   */
  private View getListViewChild(ListView listView, int itemPos) {
    View childView = null;
    while (childView == null) {
      childView = listView.getChildAt(itemPos - listView.getFirstVisiblePosition());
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

  protected int getGridViewFullScrollableHeight(Activity activity, final GridView gridView) {
    final int[] allItemsHeight = new int[] {0};
    final int numColumns = gridView.getNumColumns();
    final int columnWidth;
    // Column width comes from the API 16 getter or, below that, from the private mColumnWidth
    // field; a missing field throws RuntimeException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      columnWidth = gridView.getColumnWidth();
    } else {
      try {
        Field mColumnWidth = GridView.class.getDeclaredField("mColumnWidth");
        mColumnWidth.setAccessible(true);
        columnWidth = (Integer) mColumnWidth.get(gridView);
        mColumnWidth.setAccessible(false);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    final boolean[] calculated = new boolean[] {false};
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        boolean lastLine = true;
        if (gridView.getAdapter() != null) {
          int itemsCount = gridView.getAdapter().getCount();
          for (int i = 0; i < itemsCount; i++) {
            // Each item is built again through the adapter with no recycled view and measured at
            // the exact column width, so heights do not depend on what is on screen.
            View childView = gridView.getAdapter().getView(i, null, gridView);
            childView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            // Only the last item of each full row adds its height. Example: 7 items, 3 columns of
            // 200 px: items 2 and 5 add 400, and item 4 adds 200 for the partial row, giving 600.
            if ((i + 1) % numColumns == 0) {
              allItemsHeight[0] += childView.getMeasuredHeight();
            }

            // This fires once, at the first item with fewer than numColumns items after it, and
            // only when the last row is partial.
            if ((itemsCount - (i + 1)) != 0 && (itemsCount - (i + 1)) < numColumns && lastLine && itemsCount % numColumns != 0) {
              allItemsHeight[0] += childView.getMeasuredHeight();
              lastLine = false;
            }
          }
        }
        calculated[0] = true;
      }
    });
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

  protected Bitmap getViewPortScreenshot(final Activity activity,
      boolean hideCaret, Boolean includeAllLayers) {
    // The bitmap has the decor view's current size. The cursors are hidden by posted tasks that
    // this method does not wait for.
    final View decorView = getDecorView(activity);
    if (hideCaret) {
      disableCursors(decorView);
    }
    Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(),
            Bitmap.Config.ARGB_8888);

    // PixelCopy of the window is used only on API 26+ when ScreenshotMode.PIXEL_COPY is set. Its
    // listener runs on a dedicated HandlerThread, which it stops.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getConfiguration().getScreenshotMode() == ScreenshotMode.PIXEL_COPY) {
      log("Using ScreenshotMode.PIXEL_COPY");
      final HandlerThread handlerThread = new HandlerThread("PixelCopier");
      handlerThread.start();
      CountDownLatch countDownLatch = new CountDownLatch(1);
      PixelCopy.request(
              activity.getWindow(),
              bitmap,
              new PixelCopy.OnPixelCopyFinishedListener() {

                @Override
                public void onPixelCopyFinished(int copyResult) {
                  handlerThread.quitSafely();
                  countDownLatch.countDown();
                }
              },
              new Handler(handlerThread.getLooper())
      );
      try {
        // A 3 s timeout or an interrupt is only logged, and the bitmap is returned in whatever
        // state the copy left it.
        if (!countDownLatch.await(3, TimeUnit.SECONDS)) {
          throw new InterruptedException("Waiting for pixelCopy timed out");
        }
      } catch (InterruptedException e) {
        mLogger.log("Waiting for PixelCopy interrupted");
        e.printStackTrace();
      }
    } else {
      log("Using DecorView screenshot");
      // On the main thread the decor view is drawn directly; posting and then waiting there would
      // block.
      if(Looper.getMainLooper() == Looper.myLooper()){
        decorView.draw(new Canvas(bitmap));
      } else {
        final Bitmap finalBitmap = bitmap;
        final CountDownLatch countDownLatch = new CountDownLatch(1);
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
          if (!countDownLatch.await(10, TimeUnit.SECONDS)) {
            throw new InterruptedException("Waiting time of: 10sec for Canvas.draw() elapsed");
          }
        } catch (InterruptedException e) {
          throw new RuntimeException("Error while getting screenshot ", e);
        }
      }
    }

    // The dialog and then the popup are each layered over a fresh darkened copy, so with both
    // present the screen is dimmed twice.
    if (includeAllLayers != null && includeAllLayers) {
      View dialogView = getDialogView();
      if (dialogView != null) {
        if (hideCaret) {
          disableCursors(dialogView);
        }
        int[] dialogLocation = new int[2];
        dialogView.getLocationOnScreen(dialogLocation);
        bitmap = overlay(bitmap,
            getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()),
            0, 0);
        // The position adds the padding back because getDialogBitmap crops it away.
        bitmap = overlay(bitmap,
            getDialogBitmap(dialogView),
            dialogLocation[0] + dialogView.getPaddingLeft(),
            dialogLocation[1] + dialogView.getPaddingTop());
      }
      View popupView = getPopupView();
      if (popupView != null) {
        int[] popupLocation = new int[2];
        popupView.getLocationOnScreen(popupLocation);
        bitmap = overlay(bitmap,
            getDarkenedBackground(bitmap.getWidth(), bitmap.getHeight()),
            0, 0);
        bitmap = overlay(bitmap,
            getDialogBitmap(popupView),
            popupLocation[0] + popupView.getPaddingLeft(),
            popupLocation[1] + popupView.getPaddingTop());
      }
    }

    return bitmap;
  }

  @Override
  public String getAppName(Activity activity, ApplicationInfo applicationInfo) {
    String appName;

    // A nonzero labelRes is resolved through the activity's resources. Otherwise the non-localized
    // label is used, or "" when it is null.
    int stringId = applicationInfo.labelRes;
    if (stringId != 0) {
      appName = activity.getString(stringId);
    } else {
      appName = applicationInfo.nonLocalizedLabel != null ?
              applicationInfo.nonLocalizedLabel.toString() : "";
    }

    return appName;
  }

  @Override
  public void setConfigurationProvider(IConfigurationProvider configuration) {
    mConfigurationProvider = configuration;
  }

  @Override
  public IConfigurationGetter getConfiguration() {
    // Settings changed on the default Configuration do not carry over, because each call returns a
    // new one.
    return mConfigurationProvider == null ? new Configuration() : mConfigurationProvider.get();
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean isStoragePermissionGranted() {
    // From API 23 the permission is checked at runtime on the current activity. Below that,
    // install-time grants apply and true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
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

  @Override
  public String getParentBranchBaselineSavedBefore() {
    String parentBranchBaseLineSavedBefore = null;
    try {
      // The static string is read from the app's BuildConfig through reflection. With no current
      // activity a fixed package name is used. A missing class or field gives null.
      String packageName = getCurrentActivity() == null ? "no.package.name" : getCurrentActivity().getPackageName();
      Class buildConfigClass = Class.forName(packageName + ".BuildConfig");
      Field mergeBaseTimeField = buildConfigClass.getDeclaredField("APPLITOOLS_SCM_MERGE_BASE_TIME");
      mergeBaseTimeField.setAccessible(true);
      // For a static field, Field.get ignores its argument, so passing the class object works.
      parentBranchBaseLineSavedBefore = (String) mergeBaseTimeField.get(buildConfigClass);
    } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
    }
    return parentBranchBaseLineSavedBefore;
  }

  /**
   * Called from the constructor, before mLogger is set and before any subclass field initializers
   * have run.
   */
  protected abstract void permissionVerification();

  /**
   * Subclasses return a height here to bypass the window-frame fallback in getStatusBarHeight.
   */
  protected int getStatusBarHeightFromNotificationPanel() {
    return -1;
  }

  @Override
  public DisplayMetrics getDisplayMetrics() {
    // This needs a current activity; a null one fails at getSystemService.
    Context context = getCurrentActivity();
    DisplayMetrics result = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(result);
    return result;
  }

}
