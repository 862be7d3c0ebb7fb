package com.applitools.eyes.android.core.debug;

import com.applitools.eyes.android.common.exceptions.EyesException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the images of a test as PNG files in one folder; with no folder set, saving is off.
 */
public class DebugScreenshotsProvider {

    private final String formattedTimeStamp =
            new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date());
    private String path;
    private int counter;

    public String getFormattedTimeStamp() {
        return formattedTimeStamp;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Writes the image as "&lt;counter&gt;_&lt;suffix&gt;.png" under the folder, numbered in save order.
     */
    public void save(byte[] image, String suffix) {
        if (path == null || image == null) {
            return;
        }
        File folder = new File(path);
        folder.mkdirs();
        File file = new File(folder, String.format(Locale.US, "%03d_%s.png", ++counter, suffix));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        } catch (IOException e) {
            throw new EyesException("Failed to save debug screenshot " + file, e);
        }
    }
}
