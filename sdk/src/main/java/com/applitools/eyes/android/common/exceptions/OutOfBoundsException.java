package com.applitools.eyes.android.common.exceptions;

/**
 * Thrown when a region lies outside the image it is taken from.
 */
public class OutOfBoundsException extends EyesException {

    public OutOfBoundsException(String message) {
        super(message);
    }
}
