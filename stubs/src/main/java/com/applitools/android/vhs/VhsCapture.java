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
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class VhsCapture {

    private VhsCapture() {
    }

    /**
     * Draws the activity's window into a bitmap and encodes it as PNG; call it on the main thread.
     * A snapshot of the view hierarchy holds no blinking text cursor and no fading scroll bar, so
     * both are off while the window is drawn and are put back afterwards.
     */
    public static byte[] capture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        List<EditText> cursors = new ArrayList<>();
        List<View> verticalBars = new ArrayList<>();
        List<View> horizontalBars = new ArrayList<>();
        collect(root, cursors, verticalBars, horizontalBars);
        setShown(cursors, verticalBars, horizontalBars, false);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        try {
            root.draw(canvas);
        } finally {
            setShown(cursors, verticalBars, horizontalBars, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static void collect(View view, List<EditText> cursors, List<View> verticalBars, List<View> horizontalBars) {
        if (view instanceof EditText && ((EditText) view).isCursorVisible()) {
            cursors.add((EditText) view);
        }
        if (view.isVerticalScrollBarEnabled()) {
            verticalBars.add(view);
        }
        if (view.isHorizontalScrollBarEnabled()) {
            horizontalBars.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), cursors, verticalBars, horizontalBars);
            }
        }
    }

    private static void setShown(List<EditText> cursors, List<View> verticalBars, List<View> horizontalBars, boolean shown) {
        for (EditText text : cursors) {
            text.setCursorVisible(shown);
        }
        for (View view : verticalBars) {
            view.setVerticalScrollBarEnabled(shown);
        }
        for (View view : horizontalBars) {
            view.setHorizontalScrollBarEnabled(shown);
        }
    }

    public static String getContentType() {
        return "image/png";
    }
}
