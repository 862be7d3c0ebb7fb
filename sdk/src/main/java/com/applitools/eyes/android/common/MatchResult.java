/*
 * A mutable bean with a no-argument constructor and setters, so a reply can fill it field by
 * field; asExpected stays false and windowId null until they are set.
 */
package com.applitools.eyes.android.common;

/**
 * The server's answer to a match request.
 */
public class MatchResult {
    private boolean asExpected;
    private Integer windowId;

    public MatchResult() {
    }

    public boolean getAsExpected() {
        return asExpected;
    }

    public void setAsExpected(boolean asExpected) {
        this.asExpected = asExpected;
    }

    public Integer getWindowId() {
        return windowId;
    }

    public void setWindowId(Integer windowId) {
        this.windowId = windowId;
    }

    @Override
    public String toString() {
        return "[asExpected = " + asExpected + ", windowId = " + windowId + "]";
    }
}
