package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.exceptions.EyesException;

/**
 * Thrown at close for a new, failed or unresolved test when the caller asks for it.
 */
public class TestFailedException extends EyesException {

    public TestFailedException(String message) {
        super(message);
    }
}
