package com.applitools.eyes.android.common.exceptions;

/**
 * Thrown when an expected object (such as a view) cannot be found.
 */
public class ObjectNotFoundException extends EyesException {

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
