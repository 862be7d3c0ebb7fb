/*
 * Holds the result of one resource map upload; the service sets resourceMapSha after construction,
 * and it stays null when error is set.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

public class ResourceMapUploadOutput extends ServiceInputOutput {
    public String resourceMapSha;

    public final String checkId;

    public ResourceMapUploadOutput(String checkId, String testId) {
        super(testId);
        this.checkId = checkId;
    }

}
