/*
 * An EyesException subtype built from a message alone or from a message plus the underlying cause.
 */
package com.applitools.eyes.android.espresso.exceptions;

import com.applitools.eyes.android.common.exceptions.EyesException;

public class PlayServicesException extends EyesException {

    public PlayServicesException(String message) {
        super(message);
    }

    public PlayServicesException(String message, Throwable cause) {
        super(message, cause);
    }
}
