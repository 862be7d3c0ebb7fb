package com.applitools.eyes.android.espresso.exceptions;

import com.applitools.eyes.android.common.exceptions.EyesException;

/**
 * Thrown when no screenshot of a map arrived in time.
 */
public class GoogleMapScreenshotTimeoutException extends EyesException {

    public GoogleMapScreenshotTimeoutException(String message) {
        super(message);
    }
}
