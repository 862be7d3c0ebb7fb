/*
 * Holds an immutable pixel width and height that Jackson builds from a JSON object with width and
 * height keys.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A width and a height in pixels.
 */
public class RectangleSize {
    private final int width;
    private final int height;

    @JsonCreator
    public RectangleSize(@JsonProperty("width") int width, @JsonProperty("height") int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // E.g. width 1080 and height 1920 print as 1080x1920.
        return width + "x" + height;
    }
}
