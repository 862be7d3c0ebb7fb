package com.applitools.eyes.android.common.exceptions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * An exception used by the eyes lib.
 */
public class EyesException extends RuntimeException {

    /***
     * Creates a new EyesException exception.
     */
    public EyesException(String message) {
        super(message);
    }

    public EyesException(String message, Throwable e) {
        super(message, e);
    }

    /***
     * Extracts the stacktrace into a string.
     */
    public String getStackTraceAsString() {
        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
        // Autoflush makes the printed trace reach the byte buffer before it is read.
        try (PrintStream ps = new PrintStream(bOs, true, "UTF-8")) {
            printStackTrace(ps);
            return bOs.toString();
        } catch (Exception e) {
            // Used when the stream cannot be built, giving the class name and message without the
            // trace.
            return super.toString();
        }
    }

}
