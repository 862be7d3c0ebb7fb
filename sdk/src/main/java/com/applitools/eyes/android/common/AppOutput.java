package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The captured checkpoint of a match request. The image either sits at screenshotUrl or is held
 * as PNG bytes until it is uploaded; the bytes are never written into the request JSON.
 */
public class AppOutput {
    private String title;
    private String screenshotUrl;
    private final byte[] screenshotBytes;

    public AppOutput(String screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
        this.screenshotBytes = null;
    }

    public AppOutput(String title, byte[] screenshotBytes) {
        this.title = title;
        this.screenshotBytes = screenshotBytes;
    }

    public String getTitle() {
        return title;
    }

    public String getScreenshotUrl() {
        return screenshotUrl;
    }

    public void setScreenshotUrl(String screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
    }

    @JsonIgnore
    public byte[] getScreenshotBytes() {
        return screenshotBytes;
    }
}
