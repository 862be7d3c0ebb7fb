/*
 * Holds a screenshot both as the base64 string passed to the base class and as a decoded Bitmap,
 * so regions can be cut out of it. getSubScreenshot checks the region against the bitmap, crops
 * it, re-encodes the crop to base64 and wraps that string in a new instance, which decodes it
 * again.
 */
package com.applitools.eyes.android.espresso;

import android.graphics.Bitmap;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.OutOfBoundsException;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

class Base64Screenshot extends EyesScreenshot {

    private final Logger logger;
    private Bitmap bitmap;

    /**
     * Constructs a screenshot object from an image.
     *
     * @param logger      A logger instance.
     * @param imgInBase64 The screenshot image as a base64 string.
     */
    public Base64Screenshot(Logger logger, String imgInBase64) {
        super(imgInBase64);
        ArgumentGuard.notNull(logger, "logger");
        this.logger = logger;
        this.bitmap = ImageUtils.base64StringToBitmap(imgInBase64);
        logger.verbose("Done!");
    }

    @Override
    public EyesScreenshot getSubScreenshot(Region region) {
        logger.verbose(String.format("getSubScreenshot([%s]", region));

        ArgumentGuard.notNull(region, "region");
        // Only the bottom and right edges are compared to the bitmap size; for an image 1080
        // pixels tall, top 1000 with height 100 reaches 1100 and throws.
        if (region.getTop() + region.getHeight() > bitmap.getHeight() ||
                region.getLeft() + region.getWidth() > bitmap.getWidth()) {
            throw new OutOfBoundsException(String.format(
                    "Region [%s] is out of screenshot bounds", region));
        }

        Bitmap result = Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(),
                region.getWidth(), region.getHeight());

        String imageInBase64 = ImageUtils.bitmapToString(result);
        EyesScreenshot screenshot = new Base64Screenshot(logger, imageInBase64);
        logger.verbose("Done!");
        return screenshot;
    }
}
