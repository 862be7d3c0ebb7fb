package com.applitools.eyes.android.espresso.logger;

import android.media.MediaScannerConnection;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;

/**
 * Makes a folder the SDK wrote known to the device's media store, so it shows on a connected
 * computer.
 */
class MediaScanner {

    static void scan(File file) {
        MediaScannerConnection.scanFile(InstrumentationRegistry.getInstrumentation().getTargetContext(),
                new String[]{file.getAbsolutePath()}, null, null);
    }
}
