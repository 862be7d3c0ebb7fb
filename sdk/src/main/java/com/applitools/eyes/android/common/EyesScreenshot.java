package com.applitools.eyes.android.common;

import com.applitools.eyes.android.common.utils.ArgumentGuard;

/**
 * An abstract helper class for Eyes Android screenshots.
 */
public abstract class EyesScreenshot {

    protected byte[] mImage;

    /**
     * Ctor.
     *
     * @param image The image in the screen.
     */
    public EyesScreenshot(byte[] image) {
        // The array is kept, not copied, so later changes by the caller show through getImage.
        ArgumentGuard.notNull(image, "image");
        mImage = image;
    }

    public byte[] getImage() {
        return mImage;
    }

    public abstract EyesScreenshot getSubScreenshot(Region region);

    public abstract int getWidth();

    public abstract int getHeight();
}
