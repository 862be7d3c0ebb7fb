/*
 * Decodes the screenshot bytes into an Android Bitmap once and answers size and crop requests from
 * it. A crop is encoded back to bytes and wrapped in a new instance, which decodes it again, so a
 * sub-screenshot behaves like any other screenshot.
 */
package com.applitools.eyes.android.espresso;

import android.graphics.Bitmap;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.OutOfBoundsException;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.espresso.utils.ImageUtils;

class EyesImageScreenshot extends EyesScreenshot {

    private final Logger logger;
    
    private Bitmap bitmap;

    public EyesImageScreenshot(Logger logger, byte[] screenshot) {
        super(screenshot);

        ArgumentGuard.notNull(logger, "logger");
        this.logger = logger;

        // Every later width, height and crop reads this bitmap rather than the bytes handed to the
        // superclass.
        bitmap = ImageUtils.bytesToBitmap(screenshot);
        logger.verbose("Done!");
    }

    @Override
    public EyesScreenshot getSubScreenshot(Region region) {
        logger.verbose(String.format("getSubScreenshot([%s]", region));

        ArgumentGuard.notNull(region, "region");

        // Only the right and bottom edges are tested. A 40x30 region at left 70 on a
        // 100-pixel-wide image fails, since 70+40=110 exceeds 100, while a negative left or top
        // passes on to createBitmap.
        if (region.getTop() + region.getHeight() > bitmap.getHeight() ||
                region.getLeft() + region.getWidth() > bitmap.getWidth()) {
            throw new OutOfBoundsException(String.format("Region [%s] is out of screenshot bounds", region));
        }

        Bitmap subImage = Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(),
                region.getWidth(), region.getHeight());
        EyesImageScreenshot bitmapScreenshot = new EyesImageScreenshot(logger, ImageUtils.bitmapToBytes(subImage));
        logger.verbose("Done!");

        return bitmapScreenshot;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }
}
