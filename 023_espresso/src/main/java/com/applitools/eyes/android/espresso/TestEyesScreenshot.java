/*
 * An EyesScreenshot built from the given bytes, or from a shared blank buffer when no bytes are
 * given.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.Region;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TestEyesScreenshot extends EyesScreenshot {
    // A single zero-filled 100-byte array, shared by every instance made with the no-argument
    // constructor.
    private static final byte[] blankImage = new byte[100];

    public TestEyesScreenshot() {
        super(blankImage);
    }

    public TestEyesScreenshot(byte[] bytes) {
        super(bytes);
    }

    @Override
    public EyesScreenshot getSubScreenshot(Region region) {
        return null;
    }
}
