/*
 * Converts between Bitmap, PNG bytes and Base64 text, and renders views into bitmaps. Among the
 * rendered images are a cropped dialog image and a flat dimmed background, which overlay can layer
 * onto a root image. For a WebView, getBitmapFromView first reloads the page on the UI thread. The
 * calling thread then polls a shared flag until the page reports finished or the timeout passes,
 * and only then draws.
 */
package com.applitools.eyes.android.espresso.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    private final static String TAG = ImageUtils.class.getSimpleName();
    public static String bitmapToString(Bitmap src) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        src.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte [] img = stream.toByteArray();
        return Base64.encodeToString(img, Base64.DEFAULT);
    }

    /**
     * Encodes the bitmap as PNG bytes.
     */
    public static byte[] bitmapToBytes(Bitmap src) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes image bytes; null when they are not a decodable image.
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap base64StringToBitmap(String base64) {
        byte [] imageBytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the decoded bytes are not an image.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Used as milliseconds: getBitmapFromView compares it against a difference of
     * currentTimeMillis values, giving a 30-second wait.
     */
    final static public int DEFAULT_MATCH_TIME = 30000;

    /**
     * Hack to get a Bitmap from View
     */
    public static Bitmap getBitmapFromView(final View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Paint paint = new Paint();
        if (view instanceof WebView) {
            // A one-element array lets the anonymous WebViewClient write the flag that the calling
            // thread polls.
            final boolean[] pageLoaded = {false};
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageLoaded[0] = false;
                ((WebView) view).setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        pageLoaded[0] = false;
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        pageLoaded[0] = true;
                    }
                });
                ((WebView) view).getSettings().setJavaScriptEnabled(true);
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                ((WebView) view).loadUrl(((WebView) view).getUrl());
            }
        });
        if (!pageLoaded[0]) {
            long start = System.currentTimeMillis();
            // Busy-waits rather than sleeping, breaking out after DEFAULT_MATCH_TIME so a page
            // that never finishes cannot block forever.
            while (!pageLoaded[0]) {
                long now = System.currentTimeMillis();
                if (now - start > DEFAULT_MATCH_TIME) {
                    Log.d(TAG, "VIEW - Failed to grab screenshot from WebView");
                    break;
                }
            }
            Log.d(TAG, "VIEW - Screenshot is grabbed from WebView");
        }
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            canvas.drawBitmap(returnedBitmap, 0, returnedBitmap.getHeight(), paint);
            view.draw(canvas);
        view.setDrawingCacheEnabled(false);
        } else {
            // Filling white first makes transparent parts of the view come out white instead of
            // transparent in the ARGB_8888 bitmap.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            view.draw(canvas);
        }

        return returnedBitmap;
    }

    /*
* Used to overlay bitmaps and compose things together
*/
    public static Bitmap overlay(Bitmap rootBmp, Bitmap bmp, int x, int y) {
        // The result has the root's size and config, so any part of bmp placed beyond those bounds
        // at (x, y) is clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(rootBmp.getWidth(), rootBmp.getHeight(), rootBmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(rootBmp, new Matrix(), null);
        canvas.drawBitmap(bmp, x, y, null);
        return bmOverlay;
    }

    /**
     * Allow capturing of the dialog boundaries
     */
    public static Bitmap getDialogBitmap(View dialogView) {
        int leftPadding = dialogView.getPaddingLeft();
        int rightPadding = dialogView.getPaddingRight();
        int topPadding = dialogView.getPaddingTop();
        int bottomPadding = dialogView.getPaddingBottom();

        // Cuts the padding off each side: a 400-pixel-wide view with 20 left and 20 right padding
        // yields a 360-pixel-wide bitmap starting at x = 20.
        return Bitmap.createBitmap(getBitmapFromView(dialogView), leftPadding, topPadding,
                dialogView.getWidth() - (leftPadding + rightPadding),
                dialogView.getHeight() - (topPadding + bottomPadding));
    }

    public static Bitmap getDarkenedBackground(int width, int height){
        Bitmap returnedBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Paint paint = new Paint();
        // The string is parsed as #AARRGGBB, so the leading byte is alpha over a black colour,
        // giving a partly transparent dark fill.
        paint.setColor(Color.parseColor("#82000000"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        return returnedBitmap;
    }
}
