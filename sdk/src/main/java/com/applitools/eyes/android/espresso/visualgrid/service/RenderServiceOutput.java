/*
 * Holds the result of one render: the image URL on success or null on failure, with the check id,
 * test id and render id, which is null when the call itself failed.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

public class RenderServiceOutput extends ServiceInputOutput {
    /**
     * The url of the rendered image
     */
    public final String imageUrl;
    public final String checkId;
    public final String renderId;

    public RenderServiceOutput(String imageUrl, String checkId, String testId, String renderId) {
        super(testId);
        this.imageUrl = imageUrl;
        this.checkId = checkId;
        this.renderId = renderId;
    }
}
