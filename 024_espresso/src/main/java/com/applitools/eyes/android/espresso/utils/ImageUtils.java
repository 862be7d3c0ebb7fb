/*
 * Turns views into bitmaps and composes bitmaps for screenshots, and converts bitmaps to and from
 * Base64-encoded PNG text. View capture takes one of two paths. A WebView is reloaded and polled
 * until its page finishes or the time limit passes, then drawn, and its JavaScript setting and
 * client are put back on the UI thread afterwards. Any other view is drawn over a white fill. The
 * overlay, dialog crop and dimmed-background helpers are the pieces a caller stacks to draw a
 * dialog over a dimmed screen.
 */
package com.applitools.eyes.android.espresso.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    /**
     * Upper bound for the busy-wait loops that poll for a WebView page or a map snapshot, here and
     * in the screen capture helpers; 30 * 1000 ms is 30 seconds.
     */
    public static final int DEFAULT_MATCH_TIME = 30 * 1000; // Milliseconds
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Encodes as lossless PNG, where the quality argument 100 has no effect, and returns Base64
     * text that the DEFAULT flag wraps with newlines.
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Inverse of bitmapToString; BitmapFactory returns null when the decoded bytes are not an
     * image it can read.
     */
    public static Bitmap base64StringToBitmap(String imageString) {
        byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * The bitmap takes the view's current layout size, so the view must already be laid out; a
     * zero width or height makes createBitmap throw.
     */
    public static Bitmap getBitmapFromView(final View view) {
        final Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(returnedBitmap);
        final Paint paint = new Paint();
        // A WebView is reloaded under a client that flags when the page finishes, so the capture
        // waits for the reloaded content.
        if (view instanceof WebView) {
            final boolean[] loaded = new boolean[]{false};
            // The app's own client (readable from API 26 on) and JavaScript setting, put back after
            // the capture.
            final WebViewClient[] appClient = new WebViewClient[]{null};
            final boolean[] appJavaScript = new boolean[]{false};
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaded[0] = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appClient[0] = ((WebView) view).getWebViewClient();
                    appJavaScript[0] = ((WebView) view).getSettings().getJavaScriptEnabled();
                    ((WebView) view).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            loaded[0] = false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            loaded[0] = true;
                        }
                    });
                    ((WebView) view).getSettings().setJavaScriptEnabled(true);
                    // The software layer type stays on the view after capture; only the client and
                    // the JavaScript setting are restored below.
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    ((WebView) view).loadUrl(((WebView) view).getUrl());
                }
            });
            // Spins until onPageFinished sets the flag or DEFAULT_MATCH_TIME passes; after a
            // timeout the view is still drawn as it stands, and the second log line is written in
            // both cases.
            if (!loaded[0]) {
                long startTime = System.currentTimeMillis();
                for (;;) {
                    if (loaded[0]) break;
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (elapsedTime > DEFAULT_MATCH_TIME) {
                        Log.d(TAG, "VIEW - Failed to grab screenshot from WebView");
                        break;
                    }
                }
                Log.d(TAG, "VIEW - Screenshot is grabbed from WebView");
            }
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            c.drawBitmap(returnedBitmap, 0, returnedBitmap.getHeight(), paint);
            view.draw(c);
            view.setDrawingCacheEnabled(false);
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appClient[0] != null) ((WebView) view).setWebViewClient(appClient[0]);
                    ((WebView) view).getSettings().setJavaScriptEnabled(appJavaScript[0]);
                }
            });
        } else {
            // Non-WebView path: asks for an EditText caret to be hidden, then fills with white so
            // transparent areas come out white in the image.
            hideCursor(view);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            c.drawPaint(paint);
            view.draw(c);
        }
        return returnedBitmap;
    }

    /**
     * The result has the background's size and config; the foreground is drawn with its top-left
     * at (left, top), alpha-blended over the background and clipped at the bitmap's edges.
     */
    public static Bitmap overlay(Bitmap background, Bitmap foreground, int left, int top) {
        Bitmap composedBmp
                = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(composedBmp);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(foreground, left, top, null);
        return composedBmp;
    }

    //turn dialog into bitmap
    public static Bitmap getDialogBitmap(View view) {
        // The padding is cropped off the capture: a 600x400 view with 24 px padding on every side
        // yields the 552x352 area starting at (24, 24).
        Bitmap screentShot = getBitmapFromView(view);
        Bitmap bitmap = Bitmap.createBitmap(screentShot,
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight()),
                view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom()));
        return bitmap;
    }

    public static Bitmap getDarkenedBackground(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        // Black with alpha 0x82 (130 of 255, about 51 percent), a translucent layer laid over a
        // screenshot to dim it.
        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        c.drawPaint(paint);
        return bitmap;
    }

    /**
     * Only an EditText is affected; off the UI thread the change is posted, so it applies on a
     * later UI-thread turn rather than before this method returns.
     */
    private static void hideCursor(final View view) {
        if (view instanceof EditText) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((EditText) view).setCursorVisible(false);
                }
            });
        }
    }
}
