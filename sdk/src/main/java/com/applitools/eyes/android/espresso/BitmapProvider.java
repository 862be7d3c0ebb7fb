/*
 * Turns a caller-supplied bitmap into PNG bytes for a check, in place of a screenshot. The
 * constructor crops the bitmap to a requested region clipped to the image bounds, compresses it
 * once, and keeps the bytes. getImage returns those bytes whatever screenshot it is given. Region
 * and location are reported as empty and origin because the stored image already is the target.
 */
package com.applitools.eyes.android.espresso;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.applitools.eyes.android.common.Location;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.utils.ArgumentGuard;

import java.io.ByteArrayOutputStream;

public class BitmapProvider extends AbstractBitmapProvider {

    private final Region targetRegion;

    private final byte[] bitmapBytes;

    /**
     * @param targetBitmap Target image to match.
     */
    public BitmapProvider(Bitmap targetBitmap) {
        this(targetBitmap, null);
    }

    /**
     * @param targetBitmap Target image to match.
     * @param targetRegion Target region to be checked. If null, the entire
     *                     image will be checked (the default).
     */
    public BitmapProvider(Bitmap targetBitmap, Region targetRegion) {
        this(targetBitmap, Bitmap.CompressFormat.PNG, 100, targetRegion);
    }

    /**
     * Any exception in here, from the null check, the crop or the failed compression below, is
     * rethrown wrapped in EyesException. For PNG the quality argument does not change the lossless
     * output. The stream starts at the bitmap's raw byte count.
     */
    private BitmapProvider(Bitmap targetBitmap, Bitmap.CompressFormat format, int quality, Region targetRegion) { // NOSONAR
        try {
            ArgumentGuard.notNull(targetBitmap, "Target bitmap");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(targetBitmap.getByteCount());

            this.targetRegion = getAndAlignedRegion(targetBitmap, targetRegion);
            // An empty region means no crop. That covers an empty request and a region lying
            // wholly outside the image, so in both cases the whole bitmap is compressed.
            if (!this.targetRegion.isEmpty()) {
                targetBitmap = Bitmap.createBitmap(
                        targetBitmap,
                        this.targetRegion.getLeft(),
                        this.targetRegion.getTop(),
                        this.targetRegion.getWidth(),
                        this.targetRegion.getHeight());
            }

            if (!targetBitmap.compress(format, quality, bytes)) {
                throw new Exception("Unable to compress bitmap");
            }
            this.bitmapBytes = bytes.toByteArray();
        } catch (Exception e) {
            throw new EyesException("Error processing bitmap", e);
        }
    }

    /**
     * With no region, the result spans the whole bitmap from the origin. Otherwise the request is
     * clipped to the image. For a 100x100 bitmap and a region at left 80, top 80 of size 50x50,
     * intersect shrinks the image rect to (80,80)-(100,100), giving a 20x20 region.
     */
    private Region getAndAlignedRegion(Bitmap targetBitmap, Region region) {
        if (region == null) {
            return new Region(targetBitmap.getWidth(), targetBitmap.getHeight(), 0, 0);
        }

        if (region.isEmpty()) {
            return Region.EMPTY;
        }

        Rect imageRect = new Rect(0, 0, targetBitmap.getWidth() , targetBitmap.getHeight());
        if (!imageRect.intersect(region.getLeft(), region.getTop(),
                region.getWidth() + region.getLeft(), region.getHeight() + region.getTop())) {
            return Region.EMPTY;
        }

        return new Region(imageRect.width(), imageRect.height(), imageRect.top, imageRect.left);
    }

    @Override
    public byte[] getImage(byte[] screenshotImage) {
        return bitmapBytes;
    }

    @Override
    public Region getRegion() {
        return Region.EMPTY;
    }

    @Override
    public Location getLocation() {
        return new Location(0, 0);
    }
}
