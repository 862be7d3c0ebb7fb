package com.applitools.eyes.android.common.utils;

/**
 * Argument and state checks that fail fast with a message naming what was wrong.
 */
public class ArgumentGuard {

    private ArgumentGuard() {
    }

    /**
     * @throws IllegalArgumentException if the value is null.
     */
    public static void notNull(Object value, String paramName) {
        if (value == null) {
            throw new IllegalArgumentException(paramName + " is null");
        }
    }

    /**
     * @throws IllegalArgumentException if the value is null or empty.
     */
    public static void notNullOrEmpty(String value, String paramName) {
        notNull(value, paramName);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(paramName + " is empty");
        }
    }

    /**
     * @throws IllegalStateException with the message if the condition is false.
     */
    public static void isValidState(boolean isValid, String errorMessage) {
        if (!isValid) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
