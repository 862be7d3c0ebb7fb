/*
 * Stand-in for the in-app snapshot library that the Visual Grid path needs (the library itself
 * cannot be had here): present when this class is in the app, and its snapshot of the current
 * window is a PNG, which the server stand-in's render hands back as the rendered image. See README.
 */
package com.applitools.android.vhs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;

public final class VhsCapture {

    private VhsCapture() {
    }

    /**
     * Draws the activity's window into a bitmap and encodes it as PNG; call it on the main thread.
     */
    public static byte[] capture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public static String getContentType() {
        return "image/png";
    }
}
