/*
 * An immutable name and value pair; toString joins them with "=", so Property("env", "ci") prints
 * as "env=ci".
 */
package com.applitools.eyes.android.common;

/**
 * A custom name/value pair sent with the session start.
 */
public class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
